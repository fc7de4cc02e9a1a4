/*
 * Runs the ingest entry point for two update scenarios without copying assets. Each run uses only
 * the input directory, smithers properties and database seed that IntegrationTest selects by the
 * method name.
 */
package com.obvedor.insync.ingest.integrationtests;

import com.obvedor.insync.ingest.entrypoint.Main;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the updating of video resources
 */
public class UpdateTest extends IntegrationTest {
    @BeforeClass
    public static void initialize() {

    }

    @Test
    public void test_BasicUpdate() throws IOException, InterruptedException {

        String[] args = { configPath.toAbsolutePath().toString() };
        Main.main(args);
    }

    @Test
    public void test_HighSpeedPhotronUpdate() throws IOException, InterruptedException {

        String[] args = { configPath.toAbsolutePath().toString() };
        Main.main(args);
    }
}

/*
 * Runs the ingest entry point once per deletion scenario and passes the prepared ingest-config.xml
 * path as its only argument. No test queues assets, so each scenario differs only by its method
 * name. IntegrationTest uses that name to pick the input directory, smithers properties and
 * database seed before each test.
 */
package com.obvedor.insync.ingest.integrationtests;

import com.obvedor.insync.ingest.entrypoint.Main;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the deletion of video resources
 */
public class DeleteTest extends IntegrationTest {
    @BeforeClass
    public static void initialize() {

    }

    @Test
    public void test_BasicDelete() throws IOException, InterruptedException {
        String[] args = { configPath.toAbsolutePath().toString() };
        Main.main(args);
    }

    @Test
    public void test_H5MDelete() throws IOException, InterruptedException {
        String[] args = { configPath.toAbsolutePath().toString() };
        Main.main(args);
    }

    @Test
    public void test_DeleteMissing() throws IOException, InterruptedException {
        // No assets are copied here, so the run sees only the fixtures prepared from
        // DeleteTest/test_DeleteMissing or the shared defaults.
        String[] args = { configPath.toAbsolutePath().toString() };

        Main.main(args);
    }

    @Test
    public void test_MultipleIncorrectDelete() throws IOException, InterruptedException {
        String[] args = { configPath.toAbsolutePath().toString() };

        Main.main(args);
    }

}

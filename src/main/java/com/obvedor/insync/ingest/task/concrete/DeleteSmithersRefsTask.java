/*
 * Deletes references from the Smithers store, taking them from a JSON array that a path expression
 * selects out of the configured input. Each reference string is read as a file-system-style path
 * so its parent can be collected, and the set removes duplicate parents. When removeEmptyParent is
 * on, each collected parent is looked up after all deletes are done. Whenever that lookup returns
 * null, the parent's own parent is deleted.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.smithers.Smithers;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.JSONUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Document;

public class DeleteSmithersRefsTask extends AbstractTask {

    private static final Logger logger = LogManager.getLogger(DeleteSmithersRefsTask.class);
    private JSONArray input;
    private String path;
    private JSONUtils jsonUtils;
    private Smithers smithers;
    private Boolean removeEmptyParent = false;

    @Inject
    public DeleteSmithersRefsTask(@Named("DELETE_SMITHERS_REFS_TASK_INPUT") ConfigSetting inputSetting,
            @Named("DELETE_SMITHERS_REFS_TASK_PATH") ConfigSetting pathSetting,
            @Named("DELETE_SMITHERS_REFS_REMOVE_EMPTY_PARENT") ConfigSetting removeEmptyParentSetting,
            JSONUtils jsonUtils, Smithers smithers) {
        // The input is a required string and is parsed into an array once, here at construction.
        input = jsonUtils.parseArray(ConfigUtils.requiredString(inputSetting));
        path = ConfigUtils.requiredString(pathSetting);
        this.jsonUtils = jsonUtils;
        this.smithers = smithers;
        this.removeEmptyParent = removeEmptyParentSetting.asBoolean().orElse(false);
    }

    @Override
    protected void apply() throws IngestException, IOException, URISyntaxException {
        // When the path matches nothing the result is an empty array, so nothing is deleted.
        JSONArray smithersRefs = jsonUtils.jsonPath(path, input).orElse(new JSONArray());

        HashSet<Path> parents = new HashSet<Path>();
        for (int i = 0; i < smithersRefs.length(); i++) {
            String smithersRef = smithersRefs.getString(i);

            Path p = Paths.get(smithersRef);

            // A single-segment reference such as "x" has no parent and never becomes a candidate
            // for removal.
            if(p.getParent() != null ) parents.add(p.getParent());
            logger.info(MessageFormat.format("Deleting smithers reference \"{0}\".", smithersRef));
            smithers.delete(smithersRef);

        }
        if (removeEmptyParent) {
            for (Path parent: parents) {
                // Example: ref "a/b/c" adds parent "a/b"; if looking up "a/b" returns null, "a" is
                // deleted.
                Document result = smithers.get(parent.toString());
                if (result == null) {
                    Path toRemove = parent.getParent();
                    if (toRemove != null) {
                        logger.info(MessageFormat.format("Removing empty parent \"{0}\".", toRemove));
                        smithers.delete(toRemove.toString());
                    }
                }
            }

        }

   }

}

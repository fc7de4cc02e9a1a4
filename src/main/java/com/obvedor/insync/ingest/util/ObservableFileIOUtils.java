package com.obvedor.insync.ingest.util;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Static class for file observable IO functionality.
 */
public class ObservableFileIOUtils {
  /**
   * Makes a single emit a directory Path on subscription, creating all directories if they do not
   * exist.
   */
  public static Single<Path> createDirectories(Path dir){
    // Runs on each subscription, not when called.
    return Single.fromCallable(() -> Files.createDirectories(dir));
  }

  /**
   * Move the file to new temporary location under a specified base dir. See
   * {@link Files#createTempFile(Path, String, String, java.nio.file.attribute.FileAttribute[])}
   * for detail on how the temporary file is being created.
   */
  public static Single<Path> moveToTmpFile(Path file, Path dir, String prefix, String suffix) {
    return Single.fromCallable(() -> {
      // createTempFile requires the directory to exist.
      Files.createDirectories(dir);
      Path tmpFile = Files.createTempFile(dir, prefix, suffix);
      // The temp file already exists, empty, once created, so without REPLACE_EXISTING the move
      // would fail with FileAlreadyExistsException.
      Files.move(file, tmpFile, StandardCopyOption.REPLACE_EXISTING);
      return tmpFile;
    });
  }

  /**
   * Lists all files in a directory.
   *
   * @return Observable emits a file path on subscription, on each iteration
   */
  public static Observable<Path> list(Path dir) {
    return Observable.create(emitter -> {
      // Closing the stream releases the open directory handle. Only direct children are emitted,
      // not nested entries.
      try (Stream<Path> files = Files.list(dir)) {
        files.forEach(emitter::onNext);
        emitter.onComplete();
      } catch (IOException e) {
        emitter.onError(e);
      }
    });
  }

}

package com.obvedor.insync.ingest.io;

import com.obvedor.insync.files.FileAction;
import com.obvedor.insync.files.GroupActionFactory;
import com.obvedor.insync.files.PermissionsActionFactory;
import com.obvedor.insync.ingest.exception.IngestException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class ConcreteIO implements IO {

    /**
     * Creates new file.
     */
    @Override
    public void createFile(Path path, boolean overwrite) throws IOException {
        Files.createDirectories(path.getParent());
        if (overwrite && path.toFile().exists()) {
            Files.delete(path);
        }
        Files.createFile(path);
    }

    /**
     * Creates new file.
     */
    @Override
    public void createFile(Path path) throws IOException {
        this.createFile(path, false);
    }

    /**
     * Moves file.
     */
    @Override
    public void moveFile(Path src, Path dst) throws IOException, IngestException, Exception {
        this.moveFile(src, dst, false, "", "", null, null);
    }

    /**
     * Moves file.
     */
    @Override
    public void moveFile(Path src, Path dst, boolean overwrite) throws IOException, IngestException, Exception {
        this.moveFile(src, dst, overwrite, "", "", null, null);
    }


    /**
     * Moves file.
     * @param group group for the destination
     * @param permissions permissions for the destination
     * @param groupActionFactory instance to use to set a group
     * @param permissionsFactory instance to use to set permissions
     */
    @Override
    public void moveFile(Path src, Path dst, boolean overwrite, String group, String permissions, GroupActionFactory groupActionFactory, PermissionsActionFactory permissionsFactory) throws IOException, IngestException, Exception {
        CopyOption shouldOverwrite = overwrite ? StandardCopyOption.REPLACE_EXISTING : null;
      try {
          Files.createDirectories(dst.getParent());
          if (shouldOverwrite != null) {
              Files.move(src, dst, shouldOverwrite);
          } else {
              Files.move(src, dst);
          }
          if (!group.equals("") && !permissions.equals("")){
              List<FileAction> actions = new ArrayList<FileAction>();
              FileAction groupAction = groupActionFactory.create(dst.getParent(), group);
              actions.add(groupAction);
              FileAction permissionsAction = permissionsFactory.create(dst.getParent(), permissions);
              actions.add(permissionsAction);
              for (FileAction action: actions){
                  action.execute();
              }
          }
        } catch (DirectoryNotEmptyException e) {
            Files.createDirectories(dst.getParent());
            // src is still complete, so copy its tree over file by file and remove it.
            final String strAbsPathSrc = src.toAbsolutePath().toString();
            final String strAbsPathDest = dst.toAbsolutePath().toString();

            Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    File dstFile = new File(strAbsPathDest + file.toAbsolutePath().toString().substring(strAbsPathSrc.length()));
                    if(!dstFile.getParentFile().exists()) {
                        dstFile.getParentFile().mkdirs();
                    }
                    if(shouldOverwrite!=null) {
                        Files.copy(file, dstFile.toPath(), shouldOverwrite);
                    } else {
                        Files.copy(file, dstFile.toPath());
                    }

                    Files.delete(file);

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    if(exc != null) {
                        throw exc;
                    }
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Reads file
     */
    @Override
    public InputStream readFile(Path path) throws IOException {
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            return Files.newInputStream(path);
        } else {
            return path.toUri().toURL().openStream();
        }
    }

    /**
     * Reads file from a uri.
     */
    @Override
    public InputStream readFile(URI uri) throws IOException {
        return uri.toURL().openStream();
    }

    /**
     * Deletes a file.
     */
    @Override
    public void delete(Path path) throws IOException {
        this.delete(path, false);
    }

    /**
     * Deletes a file.
     */
    @Override
    public void delete(Path path, boolean force) throws IOException {
        if (force) {
            FileUtils.forceDelete(path.toFile());
        } else {
            Files.delete(path);
        }
    }

    /**
     * Copies a file.
     */
    @Override
    public void copyFile(Path src, Path dst) throws IOException {
        this.copyFile(src, dst, false);
    }

    /**
     * Copies a file.
     */
    @Override
    public void copyFile(Path src, Path dst, boolean overwrite) throws IOException {
        CopyOption shouldOverwrite = overwrite ? StandardCopyOption.REPLACE_EXISTING : null;
        Files.createDirectories(dst.getParent());
        if (shouldOverwrite != null) {
          Files.copy(src, dst, shouldOverwrite);
        } else {
          Files.copy(src, dst);
        }
    }

    /**
     * List objects in a directory.
     */
    @Override
    public List<Path> list(Path folderPath, IOFileFilter fileFilter, IOFileFilter dirFilter) {
        List<Path> paths = new ArrayList<>();
        Collection<File> files = FileUtils.listFilesAndDirs(folderPath.toFile(), fileFilter, dirFilter);
        for (File f: files) {
          Path cp = Paths.get(f.getPath());
          // Drop root folder from listing
          if(!cp.equals(folderPath)) {
            paths.add(Paths.get(f.getPath()));
          }
        }
        return paths;
    }

    /**
     * List objects in a directory.
     */
    @Override
    public List<Path> list(Path folderPath, IOFileFilter fileFilter) {
        return this.list(folderPath, fileFilter, FileListingFilter.ALL_DIRS);
    }

    /**
     * List objects in a directory.
     */
    @Override
    public List<Path> list(Path folderPath) {
        return this.list(folderPath, FileListingFilter.ALL_FILES_DIRS, FileListingFilter.ALL_DIRS);
    }


    /**
     * List files in a directory.
     */
    @Override
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter, IOFileFilter dirFilter) {
        List<Path> paths = new ArrayList<>();
        Collection<File> files = FileUtils.listFiles(folderPath.toFile(), fileFilter, dirFilter);
        for (File f: files) {
          paths.add(Paths.get(f.getPath()));
        }
        return paths;
    }

    /**
     * List files in a directory.
     */
    @Override
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter, boolean recursive) {
        IOFileFilter dirFilter = (recursive) ? TrueFileFilter.INSTANCE : null;
        return this.listFiles(folderPath, fileFilter, dirFilter);
    }

    /**
     * List files in a directory.
     */
    @Override
    public List<Path> listFiles(Path folderPath, boolean recursive) {
        return this.listFiles(folderPath, FileListingFilter.ALL_FILES, recursive);
    }

    /**
     * List files in a directory.
     */
    @Override
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter) {
        return this.listFiles(folderPath, fileFilter, false);
    }

    /**
     * List files in a directory.
     */
    @Override
    public List<Path> listFiles(Path folderPath) {
        return this.listFiles(folderPath, FileListingFilter.ALL_FILES);
    }

    /**
     * Checks if a object exists.
     */
    @Override
    public boolean exists(Path path) {
        return path.toFile().exists();
    }

    /**
     * Checks if a object is not a directory.
     */
    @Override
    public boolean isFile(Path path) {
        return !path.toFile().isDirectory();
    }

    /**
     * Checks if a object is a directory.
     */
    @Override
    public boolean isDir(Path path) {
        return path.toFile().isDirectory();
    }

    /**
     * Writes contents to a file.
     */
    @Override
    public void writeFile(Path path, String contents) throws IOException {
        this.writeFile(path, contents, false);
    }

    /**
     * Writes contents to a file.
     */
    @Override
    public void writeFile(Path path, String contents, boolean overwrite) throws IOException {
        if(!Files.exists(path) || overwrite) {
            Files.write(path, contents.getBytes());
        }
    }

    /**
     * Creates a  Directory.
     */
    @Override
    public void createDir(Path path) throws IOException {
        Files.createDirectories(path);
    }

    /**
     * Gets filesize of file.
     */
    @Override
    public long filesize(Path path) throws IOException {
        return Files.size(path);
    }

    /**
     * Read a file to string.
     */
    @Override
    public String readFileToString(Path path) throws IOException {
        try {
            try (InputStream fileStream = this.readFile(path)) {
              return IOUtils.toString(fileStream);
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Reads an inputStream to a String.
     */
    @Override
    public String readInputStreamToString(InputStream stream) throws IOException {
      try {
        System.out.println("STREAM = " + stream);
          return IOUtils.toString(stream);
      } catch (IOException e) {
          throw e;
      }
    }

    /**
     * Read an URI into a String.
     */
    @Override
    public String readURIToString(URI uri) throws IOException {
        try {
          try (InputStream stream = this.readFile(uri)) {
              return IOUtils.toString(stream);
          }
        } catch (IOException e) {
            throw e;
        }
    }
}

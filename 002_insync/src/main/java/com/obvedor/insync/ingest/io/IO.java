package com.obvedor.insync.ingest.io;

import com.obvedor.insync.files.GroupActionFactory;
import com.obvedor.insync.files.PermissionsActionFactory;
import com.obvedor.insync.ingest.exception.IngestException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.filefilter.IOFileFilter;

public interface IO {
    public void createFile(Path path, boolean overwrite) throws IOException;
    public void createFile(Path path) throws IOException;
    public void moveFile(Path src, Path dst) throws IOException, IngestException, Exception;
    public void moveFile(Path src, Path dst, boolean overwrite) throws IOException, IngestException, Exception;
    public void moveFile(Path src, Path dst, boolean overwrite, String group, String permissions, GroupActionFactory groupActionFactory, PermissionsActionFactory permissionsFactory) throws IOException, IngestException, Exception;
    public InputStream readFile(Path path) throws IOException;
    public InputStream readFile(URI uri) throws IOException;
    public void delete(Path path) throws IOException;
    public void delete(Path path, boolean force) throws IOException;
    public void copyFile(Path src, Path dst) throws IOException;
    public void copyFile(Path src, Path dst, boolean overwrite) throws IOException;
    public List<Path> list(Path folderPath, IOFileFilter fileFilter, IOFileFilter dirFilter);
    public List<Path> list(Path folderPath, IOFileFilter fileFilter);
    public List<Path> list(Path folderPath);
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter, IOFileFilter dirFilter);
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter, boolean recursive);
    public List<Path> listFiles(Path folderPath, boolean recursive);
    public List<Path> listFiles(Path folderPath, IOFileFilter fileFilter);
    public List<Path> listFiles(Path folderPath);
    public boolean exists(Path path);
    public boolean isFile(Path path);
    public boolean isDir(Path path);
    public void writeFile(Path path, String contents) throws IOException;
    public void writeFile(Path path, String contents, boolean overwrite) throws IOException;
    public void createDir(Path path) throws IOException;
    public long filesize(Path path) throws IOException;
    public String readFileToString(Path path) throws IOException;
    public String readInputStreamToString(InputStream stream) throws IOException;
    public String readURIToString(URI uri) throws IOException;
}

package com.obvedor.insync.ingest.io;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * This class provides IO support for text/binary files.
 */
public interface IO {

    /**
     * Creates the specified file.
     *
     * @param path the path to the file
     */
    void createFile(Path path);
    void createFile(Path path, boolean overwrite);


    /**
     * Creates the specified directory.
     *
     * @param path path to the directory
     */
    void createDir(Path path);


    /**
     * Moves a file between the source and destination path.
     *
     * @param src the path of the source file.
     * @param dst the path of the destination.
     */
    void moveFile(Path src, Path dst);

    void moveFile(Path src, Path dst, boolean overwrite);


    /**
     * Reads the specific file.
     *
     * @param path path to the file
     * @return the inputstream of the file
     */
    InputStream readFile(Path path);

    InputStream readFile(URI uri);

    String readFileToString(Path path);
    String readURIToString(URI uri);



    /**
     * Deletes the specified file.
     *
     * @param path path to the file
     */
    void delete(Path path);

    /**
     * Deletes the specified file and forces delete if force is set.
     *
     * @param path path to the file
     */
    void delete(Path path, boolean force);


    /**
     * Copy file between src and dst.
     * @param src source file
     * @param dst destination file
     */
    void copyFile(Path src, Path dst);

    /**
     * Copy file between src and dst.
     * @param src source file
     * @param dst destination file
     * @param overwrite existing files on dst.
     */
    void copyFile(Path src, Path dst, boolean overwrite);


    /**
     * List all the files in a directory.
     *
     * @see IO#listFiles(Path)
     *
     * @param folderPath path to list from
     * @return list of file paths
     */
    List<Path> list(Path folderPath);


    /**
     * List all the files matching the given filter in the specified directory.
     *
     * @see IO#list(Path, IOFileFilter, IOFileFilter)
     *
     * @param folderPath path to list from
     * @param fileFilter filter matched to folder/file
     * @return list of file paths.
     */
    List<Path> list(Path folderPath, IOFileFilter fileFilter);

    /**
     * Lists all the files matching the given filters in the specified directory.
     *
     * @see IO#list(Path, IOFileFilter)
     *
     * @param folderPath path to list from
     * @param fileFilter filter matched to file
     * @param dirFilter filter matched to folder
     * @return list of file paths.
     */
    List<Path> list(Path folderPath, IOFileFilter fileFilter, IOFileFilter dirFilter);


    /**
     * Lists all the files in a directory.
     *
     * @see IO#list(Path)
     *
     * @param folderPath path to list from
     * @return list of file paths
     */
    List<Path> listFiles(Path folderPath);


    /**
     * Lists all the files in a directory with recursive option.
     *
     * @see IO#listFiles(Path, IOFileFilter, boolean)
     *
     * @param folderPath path to list from
     * @param recursive run recursively through folders
     * @return list of file paths
     */
    List<Path> listFiles(Path folderPath, boolean recursive);


    /**
     * Lists all the files matching the given filter in the specified directory.
     *
     * @see IO#listFiles(Path, IOFileFilter, boolean)
     *
     * @param folderPath path to list from
     * @param fileFilter matched to file
     * @return list of file paths.
     */
    List<Path> listFiles(Path folderPath, IOFileFilter fileFilter);


    /**
     * Lists all the files matching the given filters in the specified directory.
     *
     * @see IO#listFiles(Path, IOFileFilter)
     *
     * @param folderPath path to list from
     * @param fileFilter matched to file
     * @param recursive run recursively through folders
     * @return list of file paths.
     */
    List<Path> listFiles(Path folderPath, IOFileFilter fileFilter, boolean recursive);


    /**
     * Returns whether or not a file exists.
     *
     * @param path path to the file
     * @return true if exists, false otherwise.
     */
    boolean exists(Path path);

    /**
     * Verifies whether the provided path is not a directory.
     * @param path to check
     * @return True if not a directory
     */
    boolean isFile(Path path);

    /**
     * Verifies whether the provided path is a directory.
     * @param path to check
     * @return True if directory
     */
    boolean isDir(Path path);


    /**
     * Write a String to a file.
     *
     * @see IO#writeFile(Path, String, boolean)
     *
     * @param path path to the file
     * @param data to write to the file
     */
    void writeFile(Path path, String data);
    void writeFile(Path path, String data, boolean overwrite);


    /**
     * Returns the filesize of the specified file.
     *
     * @param path to the file
     * @return Filesize
     */
    long filesize(Path path);

    String readInputStreamToString(InputStream stream);



}

package com.lanretro.platform.hub.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util component to manipulate files.<br/>
 *
 */
public class FileUtils {

    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

    // Regex Constants
    public static final String REGEX_TOKEN = ".*token.*";
    public static final String REGEX_CLOSING_BRACKET = ".*}.*";
    public static final String JSON_ENTRY_SEPARATOR = ",";

    /**
     * Reads and returns the file content as String.
     *
     * @param filePath
     * @return
     * @throws IOException
     */
    public static String readFileToString(String filePath) throws IOException {
        if (filePath == null) {
            throw new IllegalArgumentException("<readFileToString> file argument is null.");
        }

        // Read the file content to a string variable
        File file = new File(filePath);

        // Files larger than 10 MB are not read into memory
        if (file.length() > 10 * 1024 * 1024) {
            throw new UnsupportedOperationException("File too big, use buffered reader.");
        }

        // file.length() is 0 for a missing file, so the size check passes and readAllBytes then
        // throws NoSuchFileException. Content of exactly 10 MB (10485760 bytes) is still read.
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Bytes are always decoded as UTF-8, whatever the platform default is.
        return new String(bytes, StandardCharsets.UTF_8.toString());
    }

    /**
     * Finds the entries from the file and replaces them with the provided replacement value.
     *
     * @param filePath
     * @param dataToReplace
     * @param replacedValue
     * @throws IOException
     */
    public static void findAndReplace(String filePath, String dataToReplace, String replacedValue) throws IOException {
        // dataToReplace is a regular expression and replacedValue a regex replacement, so '$' and
        // '\' in it are special. Every match is replaced, and with no match the file is rewritten
        // unchanged.
        String fileContent = readFileToString(filePath);

        // Replace the updated content (not found delimiters will throw exception or invalid json will be created)
        fileContent = fileContent.replaceAll(dataToReplace, replacedValue);

        // Save the content to target config file
        logger.info("FileUtils> findAndReplace>> Output final values to the config file.");
        // Opening the stream truncates the file. The whole content is then written as UTF-8 in one
        // call.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(fileContent.getBytes(StandardCharsets.UTF_8.toString()));
            fos.flush();
        }
    }

    /**
     * Finds the entries from the file and replaces them with the provided replacement value.<br/>
     * If not found then inserts the value above the provided anchor value.
     *
     * @param filePath
     * @param regExToFind
     * @param valueToReplaceOrAdd
     * @param insertAboveValue
     * @param appenderForInsert    Text appended before the line break that precedes the inserted value
     * @throws IOException
     */
    public static void findAndReplaceOrAdd(String filePath, String regExToFind, String valueToReplaceOrAdd,
                                           String insertAboveValue, String appenderForInsert)
            throws IOException {
        String fileContent = readFileToString(filePath);

        // Create regex pattern object
        Pattern pattern = Pattern.compile(regExToFind);

        // Find the entries from the patter, if found then update the entries
        if (pattern.matcher(fileContent).find()) {
            logger.debug("FileUtils> findAndReplaceOrAdd>> Matching found. Replacing...");

            // Replace the updated content
            fileContent = fileContent.replaceAll(regExToFind, valueToReplaceOrAdd);

            logger.debug("FileUtils> findAndReplaceOrAdd>> Matching found. Replaced.");
        } else { // If not found then insert above the anchor value
            logger.debug("FileUtils> findAndReplaceOrAdd>> Matching not found. Adding...");

            // Find the anchor value to insert above
            Pattern insertAboveValuePattern = Pattern.compile(insertAboveValue);
            Matcher matcher = insertAboveValuePattern.matcher(fileContent);

            // Loop around the whole file and keep updating the variable. This keeps the last match in the file.
            String insertAboveValueString = "";
            // Loops to the end so that only the last anchor match is kept, such as the final
            // closing bracket of a JSON file.
            while (matcher.find()) {
                insertAboveValueString = matcher.group();
            }

            // If found then insert in a new line
            if (!insertAboveValueString.isEmpty()) {
                // lastIndexOf searches for the matched text, so the insertion goes before its last
                // literal occurrence.
                int insertAboveValueIndex = fileContent.lastIndexOf(insertAboveValueString);
                // An anchor at offset 0 or 1, an empty anchor match, or no anchor at all leaves
                // the content unchanged, and it is still written back. Example: content "{a}",
                // anchor "}", appender "," and value "b" give "{a," + line break + "b" + line
                // break + "}".
                if (insertAboveValueIndex > 1) {
                    fileContent = fileContent.substring(0, insertAboveValueIndex)
                            // Append the provided text to the existing content (e.g. a separator)
                            + appenderForInsert
                            // Added a newline before adding the new entry
                            + System.getProperty("line.separator")
                            + valueToReplaceOrAdd
                            // Added a newline before adding the below line
                            + System.getProperty("line.separator")
                            + insertAboveValueString
                            + fileContent.substring(insertAboveValueIndex + insertAboveValueString.length());

                    logger.debug("FileUtils> findAndReplaceOrAdd>> Matching not found. Added.");
                }
            }
        }

        // Save the content to target config file
        logger.info("FileUtils> findAndReplaceOrAdd>> Output final values to the config file.");
        // The file is written even when nothing was replaced or inserted.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(fileContent.getBytes(StandardCharsets.UTF_8.toString()));
            fos.flush();
        }
    }

    /**
     * Delete the file from the input path.
     *
     * @param filePath
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            try {
                // delete() reports most failures by returning false rather than throwing. Either
                // way the caller gets no result.
                boolean logFileDeleteSuccess = file.delete();
                logger.info("FileUtils> deleteFile>> Existing fie successfully deleted?: " + logFileDeleteSuccess);
            } catch (Exception ex) {
                logger.error("FileUtils> deleteFile>> Can't delete existing file: " + filePath + ", Error: "
                        + ex.getMessage());
            }
        }
    }

    /**
     * Move file from the source file to the new path. Generally used to rename as well.<br/>
     *
     * @param sourcefilePath    Full source path including the file name and extension
     * @param newFilePath       Full target path including the file name and extension
     */
    public static void moveFile(String sourcefilePath, String newFilePath) {
        File sourceFile = new File(sourcefilePath);
        if (sourceFile.exists()) {
            try {
                Path sourcePath = Paths.get(sourcefilePath);
                Path newPath = Paths.get(newFilePath);

                // An existing target is overwritten. A missing source does nothing, and failures
                // are only logged, so callers cannot tell whether the move happened.
                Files.move(sourcePath, newPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                logger.error("FileUtils> moveFile>> Can't move/rename existing file: " + sourcefilePath + ", Error: "
                        + ex.getMessage());
            }
        }
    }

    /**
     * Write byte array to the file, if the file already exists.
     *
     * @param filePath
     * @param byteArray
     * @throws IOException
     */
    public static void writeByteArrayToFile(String filePath, byte[] byteArray) throws IOException {
        File file = new File(filePath);
        // A missing file is skipped without notice, so this never creates a file. An existing file
        // is truncated and replaced.
        if (file.exists()) {
            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                fos.write(byteArray);
                logger.info("FileUtils> writeByteArrayToFile>> Writing byte array to file succeeded: " + filePath);
                fos.flush();
            }
        }
    }

}

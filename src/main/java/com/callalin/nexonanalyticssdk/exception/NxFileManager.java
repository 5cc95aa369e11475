package com.callalin.nexonanalyticssdk.exception;

import android.content.Context;

import com.callalin.nexonanalyticssdk.util.NxLogcat;
import com.callalin.nexonanalyticssdk.util.NxUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Exception 상태를 file에 적재하고 읽고 삭제하는 클래스.
 */
public class NxFileManager {
    private static final String SUBDATA_DIRECTORY = "/analytics_subdata";
    /**
     * 1 MiB; once a file has grown past this, the next write starts it over.
     */
    public static final int WRITE_FILE_MAX_SIZE = 1024 * 1024;
    /**
     * 512 KiB; the default size of each group returned by readFile.
     */
    public static final int LIMIT_FILE_READ_SIZE = 512 * 1024;

    private static NxFileManager INSTANCE;

    public static NxFileManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NxFileManager();
        }

        return INSTANCE;
    }

    private NxFileManager() {
    }

    public File getFile(Context context, String fileName) {
        if (context == null) {
            NxLogcat.e("NxExceptionFileManager readFile(), context is null");
            return null;
        }

        // The file location is getFilesDir() + "/analytics_subdata/" + fileName.
        File file = new File(context.getFilesDir().getAbsolutePath() + SUBDATA_DIRECTORY + "/" + fileName);
        if (!file.exists()) {
            NxLogcat.d("file not exists!");
            return null;
        }

        return file;
    }

    /**
     * Disk I/O, File write
     *
     * @param context Context
     * @param msg     msg
     * @param fileName 파일 이름
     */
    public void writeFile(Context context, String msg, String fileName) {
        if (context == null) {
            NxLogcat.e("NxExceptionFileManager writeFile(), context is null");
            return;
        }

        File dir = new File(context.getFilesDir().getAbsolutePath() + SUBDATA_DIRECTORY);
        if (!dir.exists()) {
            NxLogcat.d("ExceptionFileManager writeFile(), Directory is empty. so make directory!");
            // mkdir creates only the last level; getFilesDir() already exists.
            dir.mkdir();
        }
        String filepath = dir + "/" + fileName;
        File file = new File(filepath);
        boolean isAppend = false;
        // Entries are stored one per line, and every entry after the first starts with ','. For
        // example: {a} on the first line, then ,{b}, then ,{c}. A missing or empty file gets no
        // leading comma.
        if(file.exists()) {
            if(file.length() > 0) {
                if (file.length() > WRITE_FILE_MAX_SIZE) {
                    // Past 1 MiB, all stored entries are discarded and the new entry becomes the
                    // first one.
                    file.delete();
                    file = new File(filepath);
                } else {
                    isAppend = true;
                }
            }
        }

        BufferedWriter writer = null;
        try {
            // Append mode also creates the file when it is missing or was just deleted.
            writer = new BufferedWriter(new FileWriter(file, true));
            if(isAppend) {
                writer.append(",");
            }
            writer.append(msg);
            writer.newLine();
        } catch (Exception e) {
            NxLogcat.e("Write File, " + e.toString());
        } finally {
            if (writer != null) {
                NxUtils.close(writer);
            }
        }
    }

    /**
     * 파일 읽기. GSON 사용 시 파싱을 위해 대괄호([]) 로 나눠서 리스트화
     * @param context Context
     * @param readSize 한 항목으로 묶을 최대 크기
     * @param fileName 파일 이름
     * @return 대괄호로 묶인 문자열 리스트
     */
    public List<String> readFile(Context context, long readSize, String fileName) {
        if (context == null) {
            NxLogcat.e("NxExceptionFileManager readFile(), context is null");
            return null;
        }

        File file = new File(context.getFilesDir().getAbsolutePath() + SUBDATA_DIRECTORY + "/" + fileName);
        if (!file.exists()) {
            NxLogcat.d("file not exists!");
            return null;
        }

        List<String> filelist = new ArrayList<>();
        BufferedReader reader = null;
        String line = null;
        long totalSize = 0L;
        StringBuilder totalLineBuilder = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            totalLineBuilder = new StringBuilder();
            totalLineBuilder.append("[");
            while ((line = reader.readLine()) != null) {
                // Lines are concatenated inside "[" and "]", so the comma-prefixed lines form a
                // JSON array. For example, {a} and ,{b} become "[{a},{b}]".
                if(totalSize + line.getBytes(StandardCharsets.UTF_8).length < readSize) {
                    totalLineBuilder.append(line);
                    // totalSize follows the builder's character length, which includes the opening
                    // bracket.
                    totalSize = totalLineBuilder.length();
                } else {
                    // 크기 초과 시 현재 묶음을 닫고 새 묶음을 시작. A group that holds no entry yet
                    // (the first entry alone reaches readSize) is not closed empty.
                    if(totalLineBuilder.length() > 1) {
                        totalLineBuilder.append("]");
                        filelist.add(totalLineBuilder.toString());
                    }

                    totalLineBuilder.setLength(0);
                    // The line that overflowed opens the next group: its leading ',' becomes '[',
                    // and the first line, which has none, gets one. Its size counts in the group.
                    totalLineBuilder.append(line.startsWith(",") ? line : "," + line);
                    totalLineBuilder.replace(0, 1, "[");
                    totalSize = totalLineBuilder.length();
                }
            }

            // The last group is always closed and added, so an empty file yields a single "[]".
            totalLineBuilder.append("]");
            filelist.add(totalLineBuilder.toString());
        } catch (Exception e) {
            // On a read error, the groups completed so far are returned and the open one is
            // dropped.
            NxLogcat.e("Read File, " + e.toString());
        } finally {
            if (reader != null) {
                NxUtils.close(reader);
            }
        }

        return filelist;
    }

    /**
     * 파일 삭제
     * @param context Context
     * @param fileName 파일 이름
     * @return 삭제 성공 여부
     */
    public boolean deleteFile (Context context, String fileName) {
        if (context == null) {
            NxLogcat.e("NxExceptionFileManager deleteFile(), context is null");
            return false;
        }

        File file = new File(context.getFilesDir().getAbsolutePath() + SUBDATA_DIRECTORY + "/" + fileName);

        // Returns false when the file does not exist.
        return  file.delete();
    }

}

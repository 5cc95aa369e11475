package com.callalin.nexonanalyticssdk.exception;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.callalin.nexonanalyticssdk.core.NxContextManager;
import com.callalin.nexonanalyticssdk.core.NxLogInfo;
import com.callalin.nexonanalyticssdk.core.NxTimeManager;
import com.callalin.nexonanalyticssdk.util.NxLogcat;
import com.callalin.nexonanalyticssdk.util.NxUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 예외가 발생하였을때의 처리를 담당한다.
 */
public class NxExceptionManager {
    public static final String EXCEPTION_FILE_NAME = "nexonanalytics_exception.txt";
    public static final String EXCEPTION_ARRAY_KEY = "crashdumps";

    public static final String EXCEPTION_SDKPLAYTIME_KEY = "sdkplaytime";
    public static final String EXCEPTION_TIMESYNC_KEY = "exceptiontimesync";
    public static final String EXCEPTION_OCCURREDTIME_KEY = "occurredtime";
    public static final String EXCEPTION_MESSAGE_KEY = "exceptionmessage";
    public static final String EXCEPTION_STACKTRACE_KEY = "stacktrace";

    private static NxExceptionManager INSTANCE;
    private static Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    /**
     * uncaughtException 발생 여부 확인을 위한 flag
     */
    private boolean occurrenceUncaughtException;

    /**
     * NxExceptionManager의 싱글톤 객체를 반환한다.
     * @return NxExceptionManager의 싱글톤 객체
     */
    public static NxExceptionManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NxExceptionManager();
        }

        return INSTANCE;
    }

    private NxExceptionManager() {
        occurrenceUncaughtException = false;
    }

    /**
     * 에러를 스택을 분석하여 String으로 반환한다.
     * @param e 에러
     *
     * @return 에러를 분석한 String (StackTrace를 반복문으로 정리한 형태)
     */
    public String getStackTraceMessage(Exception e) {
        // Only the top-level trace is included; frames of any cause are not.
        StackTraceElement[] traces = e.getStackTrace();
        StringBuilder builder = new StringBuilder();
        for(StackTraceElement trace : traces) {
            builder.append(trace.toString() + "\n");
        }

        return builder.toString();
    }

    /**
     * 강제 종료되었을때 Exception을 자료형을 명확하게 기록하기 위한 Exception을 추가한다.
     * @param e 에러
     * @return {@link NxDatabaseException}
     */
    public NxDatabaseException createNxDatabaseException(Exception e) {
        // Only the message and stack frames are carried over; the cause is not.
        NxDatabaseException nxException = new NxDatabaseException(e.getMessage());
        nxException.setStackTrace(e.getStackTrace());

        return nxException;
    }

    /**
     * exception을 파일에 작성한다.
     * @param e 예외 상황 정보
     */
    public void writeException(Exception e) {
        NxFileManager fileManager = NxFileManager.getInstance();
        // The class lock serializes this write with readException() and clearException(), which
        // delete the same file.
        synchronized (NxExceptionManager.class) {
            //Exception을 획들할 때마다 json 형태로 변환해서 파일에 write 한다.
            //저장할 메시지가 1 mb를 넘어서면 파일을 새로 생성하여 메시지가 파일에 들어가 있도록.
            String exceptionMsg = createExceptionMessage(e);
            NxLogcat.d("Exception Meg : " + exceptionMsg);
            fileManager.writeFile(NxContextManager.getInstance().getContext(), exceptionMsg, EXCEPTION_FILE_NAME);
            NxLogcat.i("Writing Exception, Completed!");
        }
    }

    /**
     * The one called from the uncaught-exception handlers below. Like the Exception overload, it
     * takes the class lock, so a crash record is not written between readException()'s read and
     * delete.
     */
    public void writeException(Throwable e) {
        NxFileManager fileManager = NxFileManager.getInstance();
        synchronized (NxExceptionManager.class) {
            //Exception을 획들할 때마다 json 형태로 변환해서 파일에 write 한다.
            //저장할 메시지가 1 mb를 넘어서면 파일을 새로 생성하여 메시지가 파일에 들어가 있도록.
            String exceptionMsg = createExceptionMessage(e);
            NxLogcat.d("Exception Meg : " + exceptionMsg);
            fileManager.writeFile(NxContextManager.getInstance().getContext(), exceptionMsg, EXCEPTION_FILE_NAME);
            NxLogcat.i("Writing Exception, Completed!");
        }
    }

    /**
     * exception 파일을 read 한다.
     *
     * @return exception 로그를 array 형태롤 변환시킨 string array
     */
    public List<String> readException() {
        NxFileManager fileManager = NxFileManager.getInstance();
        List<String> filelist = null;

        synchronized (NxExceptionManager.class) {
            // Each returned string is a bracketed group of entries under LIMIT_FILE_READ_SIZE (512
            // KiB).
            filelist = fileManager.readFile(NxContextManager.getInstance().getContext(), NxFileManager.LIMIT_FILE_READ_SIZE, EXCEPTION_FILE_NAME);
            // When there is nothing to return, the file is left in place.
            if (filelist == null || filelist.isEmpty())
                return null;

            // The file is deleted inside the same lock as the read, so a locked write cannot land
            // between reading and deleting and be lost.
            boolean isDelete = fileManager.deleteFile(NxContextManager.getInstance().getContext(), EXCEPTION_FILE_NAME);
            NxLogcat.d("File Delete Success : " + isDelete);
        }

        return filelist;
    }


    /**
     * Exception을 Json 형태로 변환하다.
     *
     * @param e 예외 상황 정보
     *
     * @return json 형태의 문자열
     */
    public String createExceptionMessage(Throwable e) {
        Map<String, Object> errorMap = new HashMap<>();

        errorMap.put(EXCEPTION_TIMESYNC_KEY, NxLogInfo.getInstance().isTimeSync());
        // The timestamp is recorded together with whether time sync was in effect when it was
        // taken.
        errorMap.put(EXCEPTION_OCCURREDTIME_KEY, NxUtils.convertToTimeString(NxTimeManager.getInstance().getFixedCurrentTime()));
        errorMap.put(EXCEPTION_MESSAGE_KEY, e.toString());
        // Uptime in milliseconds is converted to seconds, for example 12345 ms becomes 12.345.
        errorMap.put(EXCEPTION_SDKPLAYTIME_KEY, NxTimeManager.getInstance().getCurrentUpTimestamp() / 1000.0);
        errorMap.put(EXCEPTION_STACKTRACE_KEY, Log.getStackTraceString(e));

        return new Gson().toJson(errorMap);
    }

    /**
     * 예외 상황 Clear
     * @return exceptionfile 삭제 여부
     */
    public boolean clearException() {
        synchronized (NxExceptionManager.class) {
            boolean isDelete = NxFileManager.getInstance().deleteFile(NxContextManager.getInstance().getContext(), NxExceptionManager.EXCEPTION_FILE_NAME);
            NxLogcat.d("File Delete Success : " + isDelete);
            return isDelete;
        }
    }

    /**
     * exception handling
     */
    public void registerUncaughtExceptionHandlerInEntirety(){
        NxLogcat.i("Register uncaughtException Handler.");

        Thread.currentThread().getUncaughtExceptionHandler();
        // The previous default is kept so that each crash is still passed on to it after being
        // recorded.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                NxLogcat.e("Post uncaughtException!");

                // The flag is set before the write, so it is set even if writing fails.
                occurrenceUncaughtException = true;

                // The record is written before passing on, because the previous handler may end
                // the process.
                NxExceptionManager.getInstance().writeException(ex);

                // 기존 uncaughtException handler 동작. (기본 : 앱종료)
                mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        });
    }

    /**
     * 새로운 thread의 uncaughtException 관리를 위한 handler 등록.
     * @param thread handler를 등록할 thread
     */
    public void registerUncaughtExceptionHandler(Thread thread) {
        // If the thread has no handler of its own, Java returns its ThreadGroup here, which then
        // handles the exception as before.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = thread.getUncaughtExceptionHandler();

        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                occurrenceUncaughtException = true;

                NxExceptionManager.getInstance().writeException(e);

                defaultUncaughtExceptionHandler.uncaughtException(thread, e);
            }
        };

        NxLogcat.i("set register Uncaught Exception Handler, thread name: " + thread.getName());

        thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    public boolean isOccurrenceUncaughtException() {
        return occurrenceUncaughtException;
    }

    public void setOccurrenceUncaughtException(boolean occurrenceUncaughtException) {
        this.occurrenceUncaughtException = occurrenceUncaughtException;
    }
}

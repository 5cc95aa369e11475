package com.callalin.nexonanalyticssdk.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.callalin.nexonanalyticssdk.log.NxInfoUserLog;
import com.callalin.nexonanalyticssdk.log.NxInitializeLog;
import com.callalin.nexonanalyticssdk.log.NxLog;
import com.callalin.nexonanalyticssdk.log.NxRequestLog;
import com.callalin.nexonanalyticssdk.log.NxSystemSnapshotLog;
import com.callalin.nexonanalyticssdk.log.NxUserInfoRequestLog;
import com.callalin.nexonanalyticssdk.thread.NxDefaultThread;
import com.callalin.nexonanalyticssdk.util.NxLogcat;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Log를 처리하기 위한 Thread.
 * Log를 처리하는 스레드가 없을 경우 생성하여 Log 처리를 위한 기능 제공
 */
public class NxMsgHandlerThread extends NxDefaultThread {
    /**
     * NXA Handler Thread.
     */
    private static final String NXA_HANDLER_THREAD_NAME = "NXA Handler Thread";

    /**
     * Initialization message
     */
    public static final int REQUEST_INITIALIZE = 0;
    /**
     * Start scheduler
     */
    public static final int REQUEST_START_SCHEDULER = 1;
    /**
     * Stop scheduler.
     */
    public static final int REQUEST_STOP_SCHEDULER = 2;
    /**
     * Set user info message
     */
    public static final int REQUEST_SET_USER_INFO = 3;
    /**
     * Set user extra info message
     */
    public static final int REQUEST_SET_USER_EXTRA_INFO = 4;
    /**
     * Add extra field of body common info related to device
     */
    public static final int REQUEST_SET_EXTRA_BODY_COMMON_INFO = 5;
    /**
     * Request log writing for a player action
     */
    public static final int REQUEST_LOG = 6;
    /**
     * Request log writing for a system
     */
    public static final int REQUEST_SYSTEM_LOG = 7;
    /**
     * Request periodic info user log.
     */
    public static final int REQUEST_PERIODIC_INFO_USER_LOG = 8;
    /**
     * Set Sending log period
     */
    public static final int REQUEST_SET_PERIOD = 9;
    /**
     * Add extra field of common field
     */
    public static final int REQUEST_SET_EXTRA_COMMONFIELD = 10;
    /**
     * Remove Common Field Item
     */
    public static final int REQUEST_REMOVE_EXTRA_COMMONFIELD = 11;
    /**
     * Inner log sending
     */
    public static final int REQUEST_INNER_LOG = 12;
    /**
     * 테스트용 초기화.
     */
    public static final int REQUEST_INITIALIZE_TEST = 13;

    /* NxMessageHandler Thread instance */
    private static NxMsgHandlerThread instance;
    /* Message Handler */
    private Handler msgHandler;
    /* Lock */
    private Lock handlerLock = new ReentrantLock();
    /* condition */
    private Condition condition = handlerLock.newCondition();

    /**
     * Every message received by this thread is dispatched to this manager from handleMessage.
     */
    private NxLogManager logManager = NxLogManager.getInstance();

    /**
     * 초기화 공개 메소드
     *
     * @return NxMsgHandlerThread, 인스턴스
     */
    public static NxMsgHandlerThread getInstance() {
        // Created lazily on first call. The thread is not started here; startAndWait() does that.
        if (instance == null) {
            instance = new NxMsgHandlerThread();
        }

        return instance;
    }

    /**
     * private 초기화
     */
    private NxMsgHandlerThread() {

        super(NXA_HANDLER_THREAD_NAME);
        // As a daemon, this thread does not keep the process alive on its own.
        setDaemon(true);
    }

    /**
     * Nexon Message Handler를 return 한다.
     *
     * @return Nexon Message Handler
     */
    public Handler getNxMsgHandler() {
        return msgHandler;
    }

    /**
     * {@link NxMsgHandlerThread} 시작 후 대기 상태
     */
    public void startAndWait() {
        // Thread.start() may run only once per instance; a second call throws
        // IllegalThreadStateException.
        start();

        handlerLock.lock();
        try {
            // The check runs under the same lock that signal() takes, so the signal from run()
            // cannot slip in between this check and await(). If run() already built the handler,
            // no wait is needed. On interrupt this returns anyway, and msgHandler may still be
            // null.
            if (msgHandler == null) {
                NxLogcat.e("startAndWait(), waiting...");
                condition.await();
            }
        } catch (InterruptedException e) {
            NxLogcat.e("startAndWait : " + e.getMessage());
        } finally {
            handlerLock.unlock();
        }
    }

    /**
     * {@link NxMsgHandlerThread} Looper 실행
     */
    protected void signal() {
        handlerLock.lock();
        try {
            condition.signalAll();
            NxLogcat.i("Signal Looper!");
        } finally {
            handlerLock.unlock();
        }
    }

    @Override
    public void run() {
        // Looper 활동 준비
        Looper.prepare();

        // The handler is bound to this thread's Looper, so handleMessage runs on this thread, one
        // message at a time, in send order.
        msgHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {

                // Each case casts data to the concrete log type its request code expects. An
                // object of another type throws ClassCastException on this thread.
                NxLog data = (NxLog) msg.obj;
                // A code that matches no case is dropped with no effect.
                switch (msg.what) {
                    case REQUEST_INITIALIZE: {
                        logManager.initialize((NxInitializeLog) data);
                    } break;
                    case REQUEST_START_SCHEDULER: {
                        logManager.startScheduler((NxRequestLog) data);
                    } break;
                    case REQUEST_STOP_SCHEDULER: {
                        logManager.stopScheduler(3);
                    } break;
                    case REQUEST_SET_USER_INFO: {
                        logManager.setUserInfo((NxUserInfoRequestLog) data);
                    } break;
                    case REQUEST_SET_USER_EXTRA_INFO: {
                        logManager.setUserExtraInfo((NxUserInfoRequestLog) data);
                    } break;
                    case REQUEST_SET_EXTRA_BODY_COMMON_INFO: {
                        logManager.setExtraBodyCommonInfo((NxRequestLog) data);
                    } break;
                    case REQUEST_LOG: {
                        logManager.enqueueLog(data);
                    } break;
                    case REQUEST_SYSTEM_LOG: {
                        logManager.enqueueSystemInfoLog((NxSystemSnapshotLog)data);
                    } break;
                    case REQUEST_PERIODIC_INFO_USER_LOG: {
                        logManager.startPeriodicInfoUser((NxInfoUserLog) data);
                    } break;
                    case REQUEST_SET_PERIOD: {
                        logManager.restartLogSender((NxRequestLog) data);
                    } break;
                    case REQUEST_SET_EXTRA_COMMONFIELD: {
                        logManager.setExtraCommonField((NxRequestLog) data);
                    } break;
                    case REQUEST_REMOVE_EXTRA_COMMONFIELD: {
                        logManager.removeExtraCommonField((NxRequestLog) data);
                    } break;
                    case REQUEST_INNER_LOG: {
                        logManager.enqueueInnerLog(data);
                    } break;
                    case REQUEST_INITIALIZE_TEST: {
                        logManager.initialize_TEST((NxInitializeLog) data);
                    } break;
                }
            }
        };

        // This must come after msgHandler is assigned so that woken callers see it set, and before
        // loop(), which does not return until the Looper quits.
        signal();

        // Looper가 종료될 때까지 메시지 처리
        Looper.loop();
    }

    /**
     * Scheduler를 시작시킨다.
      */
    public void startSchedulerAtPeriod(NxRequestLog handledLog) {
        NxLogcat.i("NxMsgHandlerThread, Start Scheduler!");
        onHandledLog(NxMsgHandlerThread.REQUEST_START_SCHEDULER, handledLog);
    }

    /**
     * Scheduler를 중지시킨다.
     */
    public void stopScheduler() {
        NxLogcat.i("NxMsgHandlerThread, Stop Scheduler!");
        onHandledLog(NxMsgHandlerThread.REQUEST_STOP_SCHEDULER, null);
    }

    /**
     * Inner log 를 큐에 저장한다. 모듈이 유효할 경우에만 저장
     *
     * @param innerEvent log
     * @return 성공 여부
     */
    public boolean enqueueInnerLog(NxLog innerEvent) {
        NxLogcat.i("enqueueInnerLog() called by NexonAnalyticsSDK");
        // When the module is not valid, nothing is posted and the caller gets false.
        if(!NxStateManager.getInstance().isValidModule()) {
            return false;
        }

        onHandledLog(REQUEST_INNER_LOG, innerEvent);
        return true;
    }

    /**
     * 전송 요청된 log를 Message에 추가 후 Handler 전송
     *
     * @param type 요청 메시지 타입
     * @param log  log
     * @return 성공여부
     */
    public boolean onHandledLog(int type, NxLog log) {
        /**
         * Message(Log) Q 저장 -> handleMessage 쓰레드에서 처리
         */
        Handler handler = getNxMsgHandler();
        // The handler is null until run() has created it, so this requires startAndWait() to have
        // returned with a handler in place.
        Message msg = handler.obtainMessage();
        msg.what = type;    // 감지를 위한 변수 타입
        msg.obj = log;      // Message Object -> nxlog 요청
        // sendMessage returns false once the Looper has quit, and the message is then dropped.
        boolean executable = handler.sendMessage(msg);

        if (!executable) {
            NxLogcat.e("Processing looper is exited!");
        }
        return executable;
    }

    /**
     * This returns the same field as getNxMsgHandler().
     */
    public Handler getMsgHandler() {
        return msgHandler;
    }
}

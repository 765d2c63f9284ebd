/*
 * Holds the state of a liveness check in one shared instance: callers feed eye-state and
 * mouth-openness samples, isBlink and isOpen scan them and set per-step pass flags, and
 * calOrderPass, checkPassRecord and calAntiScore read those results against orderNum. Samples,
 * flags and the carried mouth value persist across calls until a clear method resets them, so each
 * new check should begin with clearOrderHelper.
 */
package com.mirerio.antifake;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OrderHelper {
    public final static boolean USE_QUICK_ORDER = false;
    private static OrderHelper instance;
    private int action;
    private int orderNum = 0;
    private boolean stepMouthPass = false;
    private boolean stepEyePass = false;
    private boolean isFakeBody = true;
    private boolean isJump = false;
    private float currentParam = 0;
    /**
     * Serves both as the number of mouth samples isOpen waits for and as the number of rising
     * samples it requires.
     */
    private int livingController = 2;

    private List<Float> actionParam = new ArrayList<>();
    private List<Boolean> passRecord = new ArrayList<>();
    private List<Float> blingkParam = new ArrayList<>();
    private List<Float> mouthParam = new ArrayList<>();
    private static final float mouthCloseThreshold = 0.2f;
    private static final float mouthOpenThreshold = 0.28f;

    private OrderHelper() {
    }
    
    public static OrderHelper getInstance() {
        if (instance == null) {
            instance = new OrderHelper();
        }
        return instance;
    }
    
    public void addParam(float param) {
        actionParam.add(param);
    }
    
    public void addEyeAction(float eye) {
        blingkParam.add(eye);
    }
    
    /**
     * Counts samples equal to 0 and reports a blink when the count is 2 to 5 and the next sample
     * is exactly 1; a lone 0 not followed by another 0 is undone. For [1, 0, 0, 1] the second zero
     * makes the count 2 and is followed by 1, so it returns true. The last sample is never taken
     * as current, so fewer than 2 samples give false.
     */
    public boolean isBlink() {
        float eyecurrent;
        float eyenext;
        int eyeCloseNum = 0;
        for (int i = 0; i < blingkParam.size(); i++) {
            eyecurrent = blingkParam.get(i);
            if (i + 1 >= blingkParam.size()) {
                return false;
            }
            eyenext = blingkParam.get(i + 1);
            if (eyecurrent == 0) {
                if (++eyeCloseNum >= 2 && eyeCloseNum <= 5 && eyenext == 1) {
                    System.out.println("is blink");
                    stepEyePass = true;
                    return true;
                }
                if (eyeCloseNum == 1 && eyenext != 0) {
                    eyeCloseNum--;
                }
            }
        }
        return false;
    }
    
    public boolean isClose(float param) {
        System.out.println("close:" + param);
        return (param < mouthCloseThreshold);
    }
    
    /**
     * 张嘴判断：连续递增的数值达到阈值且最后一次超过张嘴阈值则认为张嘴
     */
    public boolean isOpen(float param) {
        // After a drop on the previous scan, the window restarts from that scan's last value, so
        // the rise is measured from there.
        if (isJump) {
            isJump = false;
            mouthParam.clear();
            mouthParam.add(currentParam);
        }
        mouthParam.add(param);
        // Before enough samples are held nothing is scanned, and currentParam and isJump keep
        // their values.
        if (mouthParam.size() < livingController) {
            return false;
        } else {
            // currentParam restarts at 0 as the previous sample, so a non-negative first sample
            // counts as a rise. With livingController 2, samples 0.1 then 0.3 give two rises and
            // end at or above 0.28, so the mouth is open.
            currentParam = 0;
            int controller = 0;
            boolean recorder = false;
            for (float singleParam : mouthParam) {
                System.out.println("hakunamatata:" + singleParam);
                if (singleParam >= mouthOpenThreshold) {
                    recorder = true;
                } else {
                    recorder = false;
                }
                if (singleParam >= currentParam) {
                    controller++;
                } else {
                    isJump = true;
                }
                currentParam = singleParam;
            }
            boolean open = controller >= livingController && recorder;
            if (open) {
                stepMouthPass = true;
            }
            return open;
        }
    }
    
    /**
     * 命令计数,如果完成了指令，则返回相应的值
     */
    public int calOrderPass() {
        // Only the mouth step counts here: 2 when it passed, else 0; stepEyePass is not read.
        return stepMouthPass ? 2 : 0;
    }
    
    /**
     * 记录已通过的命令，如果通过所有则返回真否则false
     */
    public boolean checkPassRecord() {
        if (passRecord.size() > 0) {
            System.out.println("pass num :" + passRecord.size());
            if (passRecord.size() >= orderNum) {
                System.out.println("过了");
                return true;
            }
        }
        return false;
    }
    
    /**
     * 获取命令数
     */
    public int getRandomOrderNum() {
        return 1;
    }
    
    /**
     * 获取随机上送指令进度
     */
    public int getRandomUploadEvent() {
        int uploadSeed;
        int uploadEvent;
        int miniSeed = 3;
        // nextInt(3) gives 0 to 2, so the event is 3 to 5 before clamping; the upper clamp runs
        // last and wins, so orderNum 5 caps a draw of 5 to 4 and orderNum 1 returns 0.
        int maxtSeed = orderNum - 1;
        uploadSeed = new Random(System.currentTimeMillis()).nextInt(3);
        uploadEvent = uploadSeed + miniSeed;
        if (uploadEvent < miniSeed)
            uploadEvent = miniSeed;
        if (uploadEvent > maxtSeed)
            uploadEvent = maxtSeed;
        return uploadEvent;
    }
    
    /**
     * 计算活体检测分数
     */
    public float calAntiScore() {
        float score = 0.00f;
        if (orderNum != 0) {
            // For example 2 records with orderNum 4 give 0.5; the cap keeps the score at most 1.
            score = (float) passRecord.size() / orderNum;
        }
        if (score > 1) {
            score = 1;
        }
        return score;
    }
    
    /**
     * Keeps orderNum, action and livingController; everything collected during a check is reset.
     */
    public void clearOrderHelper() {
        actionParam.clear();
        blingkParam.clear();
        mouthParam.clear();
        stepMouthPass = false;
        stepEyePass = false;
        passRecord.clear();
        isFakeBody = true;
        isJump = false;
        currentParam = 0f;
    }
    
    public void clearAction() {
        actionParam.clear();
    }
    
    public void clearRecorder() {
        stepMouthPass = false;
        stepEyePass = false;
        passRecord.clear();
    }
    
    public void clearBlingk() {
        blingkParam.clear();
    }
    
    public List<Float> getParams() {
        return actionParam;
    }
    
    public int getAction() {
        return action;
    }
    
    public void setAction(int action) {
        this.action = action;
    }
    
    public int getOrderNum() {
        return orderNum;
    }
    
    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }
    
    public List<Float> getBlingkParam() {
        return blingkParam;
    }
    
    public void setBlingkParam(List<Float> blingkParam) {
        this.blingkParam = blingkParam;
    }
    
    public boolean isFakeBody() {
        return isFakeBody;
    }
    
    
    public void setFakeBody(boolean isFakeBody) {
        this.isFakeBody = isFakeBody;
    }
    
    public void setLivingController(int param) {
        this.livingController = param;
    }
    
    
}

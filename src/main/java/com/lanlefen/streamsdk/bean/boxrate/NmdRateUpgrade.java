/*
 * Holds the upgrade step, step percent, result and mode read from four ints, plus a client ID set
 * separately, and converts step progress into one overall percent.
 */
package com.lanlefen.streamsdk.bean.boxrate;

import com.lanlefen.nlib.utils.ByteBufferUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NmdRateUpgrade implements Serializable {

    /**
     * Also sets the step 2 offset: 5 * 4 = 20, the point where step 1 ends.
     */
    public static final int DOWNLOAD_SCALE = 5;
    private int Upgrade_Percent;
    private int Upgrade_Result;
    private String Upgrade_ClientID = "";
    private int Upgrade_Step;
    private int Upgrade_Mode;

    public NmdRateUpgrade(int result) {
       this.Upgrade_Result = result;
    }

    /**
     * The default result of -15 makes getPercent return 0 until data arrives.
     */
    public NmdRateUpgrade() {
        this(-15);
    }

    public int getUpgrade_Percent() {
        return Upgrade_Percent;
    }

    public int getUpgrade_Result() {
        return Upgrade_Result;
    }

    public int getUpgrade_Step() {
        return Upgrade_Step;
    }

    public int getUpgrade_Mode() {
        return Upgrade_Mode;
    }


    // Maps the step's own percent onto overall progress: step 1 -> 0..20, step 2 -> 20..98, step 3 -> 98..100, step 4 -> 100
    public int getPercent(){
        // Only results 0 and 2 produce progress; any other result, or a step outside 1 to 4, gives
        // 0.
        if (Upgrade_Result == 2 || Upgrade_Result == 0){
            if (Upgrade_Step == 1){
                // Integer division truncates, e.g. 99 gives 19.
                return Upgrade_Percent / DOWNLOAD_SCALE;
            }else if (Upgrade_Step == 2){
                // For example, 50 percent gives 39 + 20 = 59, and the cast truncates any fraction.
                return (int) (Upgrade_Percent * 0.78 + DOWNLOAD_SCALE * 4);
            }if (Upgrade_Step == 3){
                // For example, 50 percent gives 1 + 98 = 99.
                return (int) (Upgrade_Percent * 0.02 + 98);
            }else if (Upgrade_Step == 4){
                return 100;
            }
        }
        return 0;
    }

    /**
     * Step is read first, ahead of percent, result and mode, which differs from the field
     * declaration order.
     */
    public void update(ByteBuffer data) {
        Upgrade_Step = ByteBufferUtils.getInt(data);
        Upgrade_Percent = ByteBufferUtils.getInt(data);
        Upgrade_Result = ByteBufferUtils.getInt(data);
        Upgrade_Mode = ByteBufferUtils.getInt(data);
    }

    public void setUpgrade_ClientID(String upgrade_ClientID) {
        Upgrade_ClientID = upgrade_ClientID;
    }

    public String getUpgrade_ClientID() {
        return Upgrade_ClientID;
    }
}

/*
 * Holds the state that a printer connection layer keeps: the connectivity manager and handler
 * built at construction, the Bluetooth, network and USB service objects, a queue of printer
 * responses, an operation ordinal, and what is known about the attached printer. setPrinterModel
 * turns a reported model string into a numeric model ID and a canonical name by substring
 * matching, and getMaxWidth switches on that ID to give a print width in dots, so the model must
 * be set before the width means anything; until then the width is 384. setCodepage maps a code
 * page name to a numeric code page the same way, and getCodepage reports it. The three service
 * fields are static, so every instance reads and writes the same ones, while all other state
 * belongs to one instance.
 */
package com.bixolon.mpos.service;

import android.content.Context;
import android.os.Handler;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.connectivity.BluetoothService;
import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.connectivity.NetworkService;
import com.bixolon.mpos.connectivity.UsbService;

import java.util.concurrent.BlockingQueue;

/**
 * ServiceManager class.<p>
 */
public class ServiceManager {

    public static final String TAG = "ServiceManager";

    /** Networking service. */
    private static NetworkService mNetworkService;
    /** Bluetooth service. */
    private static BluetoothService mBluetoothService;
    /** USB service. */
    private static UsbService mUsbService;
    /** {@link ConnectivityHandler} instance. */
    public ConnectivityHandler mConnectivityHandler;
    /** {@link ConnectivityManager} instance. */
    public ConnectivityManager mConnectivityManager;
    /** MPosSDK configuration meta-data. */
    public MPosControllerConfig mPosControllerConfig;

    /** Application {@link Context}. */
    private Context mContext;
    /** {@link Handler} passed at construction. */
    private Handler mHandler;

    /** Queue of printer responses. */
    private BlockingQueue<byte[]> readQueue;
    /** Process ordinal. */
    private int mProcess;


    /**
     * Creates the connectivity manager and handler for the given context.
     *
     * @param context
     * @param handler
     */
    public ServiceManager(Context context, Handler handler) {
        mContext = context;
        // The handler is kept as given, and the same handler is also passed to both connectivity
        // objects created below, so messages from either go to the caller's handler.
        mHandler = handler;

        // A new ConnectivityManager is built for every ServiceManager, while the
        // ConnectivityHandler comes from the static getInstance factory; whether two
        // ServiceManagers share one handler depends on that factory, not on this class.
        mConnectivityManager = new ConnectivityManager(context, handler);
        mConnectivityHandler = ConnectivityHandler.getInstance(context, handler);
        // These setters write the same values the lines above already assigned, so after
        // construction mContext, mConnectivityManager and mConnectivityHandler hold exactly the
        // objects just passed in or created. Because they are public, non-final methods called
        // from the constructor, a subclass that overrides them sees each called once before its
        // own constructor body runs.
        setContext(mContext);
        setConnectivityManager(mConnectivityManager);
        setConnectivityHandler(mConnectivityHandler);
    }

    /**
     * Supplies <TT>ConnectivityHandler</TT>.
     *
     * @return ConnectivityHandler
     */
    public ConnectivityHandler getConnectivityHandler() {
        // Returns the handler obtained in the constructor unless setConnectivityHandler has
        // replaced it since.
        return mConnectivityHandler;
    }

    /**
     * Sets <TT>ConnectivityHandler</TT>.
     *
     * @param connectivityHandler connectivity handler.
     */
    public void setConnectivityHandler(ConnectivityHandler connectivityHandler) {
        // Only the reference is replaced; code that already fetched the previous handler through
        // getConnectivityHandler keeps using that old object.
        mConnectivityHandler = connectivityHandler;
    }

    /**
     * Supplies <TT>ConnectivityManager</TT>.
     *
     * @return ConnectivityManager
     */
    public ConnectivityManager getConnectivityManager() {
        return mConnectivityManager;
    }

    /**
     * Assigns the same field as setConnectivityManager, so the two setters are interchangeable and
     * whichever runs last decides what getConnectivityManager returns.
     */
    public void setConnectivitManager(ConnectivityManager connectivityManager) {
        mConnectivityManager = connectivityManager;
    }

    /**
     * The Bluetooth, network and USB service fields are static, so this setter and its siblings
     * change the value seen by every ServiceManager in the process, not just this instance.
     * Setting one service leaves the other two untouched; several can be held at once.
     */
    public void setBluetoothService(BluetoothService bluetoothService) {
        mBluetoothService = bluetoothService;
    }

    /**
     * The static field has no initializer, so this returns null until some instance has called
     * setBluetoothService, and after that it returns the service stored by whichever instance set
     * it last.
     */
    public BluetoothService getBluetoothService() {
        return mBluetoothService;
    }

    /**
     * Writes a static field shared by all instances, as with the Bluetooth setter.
     */
    public void setNetworkService(NetworkService networkService) {
        mNetworkService = networkService;
    }

    /**
     * Null until any instance calls setNetworkService.
     */
    public NetworkService getNetworkService() {
        return mNetworkService;
    }

    /**
     * Writes a static field shared by all instances, as with the Bluetooth setter.
     */
    public void setUSBService(UsbService usbService) {
        mUsbService = usbService;
    }

    /**
     * Null until any instance calls setUSBService.
     */
    public UsbService getUSBService() {
        return mUsbService;
    }

    /**
     * Sets <TT>ConnectivityManager</TT>.
     *
     * @param connectivityManager consectivity manager.
     */
    public void setConnectivityManager(ConnectivityManager connectivityManager) {
        // The constructor calls this once with the manager it just created; a later call replaces
        // that manager for this instance only, since the field is not static.
        mConnectivityManager = connectivityManager;
    }

    /**
     * Supplies <TT>MPosControllerConfig</TT>.
     *
     * @return MPosControllerConfig
     */
    public MPosControllerConfig getMPosControllerConfig() {
        // The field has no initializer and the constructor never sets it, so this returns null
        // until setMPosControllerConfig has been called.
        return mPosControllerConfig;
    }

    /**
     * Sets <TT>MPosControllerConfig</TT>.
     *
     * @param posControllerConfig MPosControllerConfig
     */
    public void setMPosControllerConfig(MPosControllerConfig posControllerConfig) {
        // Stored without a null check; passing null makes getMPosControllerConfig return null
        // again.
        mPosControllerConfig = posControllerConfig;
    }

    /**
     * Supplies <TT>Context</TT>.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Sets <TT>Context</TT>.
     *
     * @param context context.
     */
    public void setContext(Context context) {
        // No null check; passing null clears the stored context, and getContext then returns null.
        mContext = context;
    }

    /**
     * Saves current operation onto class-level variable.
     *
     * @param process current operation.
     */
    public void setProcess(int process) {
        // The value is whatever ordinal callers choose; this class stores it without a range
        // check, and it reads as 0 before the first call.
        mProcess = process;
    }

    /**
     * Returns the current operation ordinal.
     *
     * @return ordinal of current operation.
     */
    public int getProcess() {
        // Returns 0 until setProcess is called.
        return mProcess;
    }

    /**
     * Stores input stream onto class-level.
     *
     * @param readQueue is intput stream queue from printer's response.
     */
    public void setReaderQueue(BlockingQueue<byte[]> readQueue) {
        // Stores the queue reference itself, so items that a producer adds to that queue later are
        // visible to anyone who takes it from getReaderQueue.
        this.readQueue = readQueue;
    }

    /**
     * Recalls input stream queue.
     *
     * @return input stream queue.
     */
    public BlockingQueue<byte[]> getReaderQueue() {
        // Null until setReaderQueue is called; callers that block on the queue need it set first.
        return this.readQueue;
    }

    /**
     * The name constants from here on are searched for as substrings of the string given to
     * setPrinterModel; the matched constant, not the input, becomes the stored model name, so
     * getModelName returns one of these exact strings whenever a listed model is recognized.
     */
    private static final String SPP_R200II = "SPP-R200II";
    private static final String SPP_R200III = "SPP-R200III";
    private static final String SPP_R210 = "SPP-R210";
    private static final String SPP_R220 = "SPP-R220";
    private static final String SPP_R300 = "SPP-R300";
    private static final String SPP_R310 = "SPP-R310";
    private static final String SPP_R318 = "SPP-R318";
    private static final String SPP_R400 = "SPP-R400";
    private static final String SPP_R410 = "SPP-R410";
    private static final String SPP_R418 = "SPP-R418";

    private static final String SRP_350II = "SRP-350II";
    private static final String SRP_350III = "SRP-350III";
    private static final String SRP_350IIOBE = "SRP-350IIOBE";
    private static final String SRP_352II = "SRP-352II";
    private static final String SRP_352III = "SRP-352III";
    private static final String SRP_350plusII = "SRP-350plusII";
    private static final String SRP_350plusIII = "SRP-350plusIII";
    private static final String SRP_352plusII = "SRP-352plusII";
    private static final String SRP_352plusIII = "SRP-352plusIII";

    private static final String SRP_F310 = "SRP-F310";
    private static final String SRP_F310II = "SRP-F310II";
    private static final String SRP_F312 = "SRP-F312";
    private static final String SRP_F312II = "SRP-F312II";
    private static final String SRP_F313II = "SRP-F313II";

    /**
     * These four names carry a _Printer suffix that the other names lack, so the input has to
     * contain the suffix too for them to match.
     */
    private static final String SRP_Q300 = "SRP-Q300_Printer";
    private static final String SRP_Q302 = "SRP-Q302_Printer";
    private static final String SRP_QE300 = "SRP-QE300";
    private static final String SRP_QE302 = "SRP-QE302";
    private static final String SRP_S300 = "SRP-S300";
    private static final String BGT_100P = "BGT-100P_Printer";
    private static final String BGT_102P = "BGT-102P_Printer";

    /**
     * Numeric model IDs stored in mPrinterModel and switched on by getMaxWidth; they are
     * package-private, so other classes in this package can compare against them.
     */
    static final int MODEL_SPP_R200II = 2002;
    static final int MODEL_SPP_R200III = 2003;
    static final int MODEL_SPP_R210 = 210;
    static final int MODEL_SPP_R220 = 220;
    static final int MODEL_SPP_R300 = 300;
    static final int MODEL_SPP_R310 = 310;
    static final int MODEL_SPP_R318 = 318;
    static final int MODEL_SPP_R400 = 400;
    static final int MODEL_SPP_R410 = 410;
    static final int MODEL_SPP_R418 = 418;

    static final int MODEL_SRP_350II = 3502;
    static final int MODEL_SRP_350III = 3503;
    static final int MODEL_SRP_350IIOBE = 35025;
    static final int MODEL_SRP_352II = 3522;
    static final int MODEL_SRP_352III = 3523;
    static final int MODEL_SRP_350plusII = 350432;
    static final int MODEL_SRP_350plusIII = 350433;
    static final int MODEL_SRP_352plusII = 352432;
    static final int MODEL_SRP_352plusIII = 352433;

    static final int MODEL_SRP_F310 = 70310;
    static final int MODEL_SRP_F310II = 703102;
    static final int MODEL_SRP_F312 = 70312;
    static final int MODEL_SRP_F312II = 703122;
    static final int MODEL_SRP_F313II = 703132;

    /**
     * MODEL_BGT_102P and MODEL_SPP_100II both equal 1002, so the number in mPrinterModel alone
     * cannot tell those two apart; getModelName still returns the distinct name, and getMaxWidth
     * gives both the default width.
     */
    static final int MODEL_BGT_100P = 1001;
    static final int MODEL_BGT_102P = 1002;

    private static final String SRP_330II = "SRP-330II";
    private static final String SRP_332II = "SRP-332II";
    private static final String SPP_100II = "SPP-100II";
    private static final String SRP_330 = "SRP-330";
    private static final String SRP_340II = "SRP-340II";
    private static final String SRP_342II = "SRP-342II";
    static final int MODEL_SRP_Q300 = 81300;
    static final int MODEL_SRP_Q302 = 81302;
    static final int MODEL_SRP_QE300 = 8169300;
    static final int MODEL_SRP_QE302 = 8169302;
    /**
     * Same value as MODEL_BGT_102P; see the note there.
     */
    static final int MODEL_SPP_100II = 1002;
    /**
     * Assigned only inside the branch of setPrinterModel that first requires one of the family
     * prefixes tested there in the input, since STP_103II itself contains none of them.
     */
    static final int MODEL_STP_103II = 1032;

    static final int MODEL_SRP_S300 = 83300;
    static final int MODEL_SRP_275 = 275;
    static final int MODEL_SRP_150 = 150;
    private static final String SRP_275 = "SRP-275";
    private static final String SRP_150 = "SRP-150";
    private static final String STP_103II = "STP-103II";
    private static final String SRP_380 = "SRP-380";
    private static final String SRP_382 = "SRP-382";
    static final int MODEL_SRP_330II = 3302;
    static final int MODEL_SRP_340II = 3402;
    static final int MODEL_SRP_342II = 3422;
    static final int MODEL_SRP_332II = 3322;
    static final int MODEL_SRP_330 = 330;
    static final int MODEL_SRP_380 = 380;
    static final int MODEL_SRP_382 = 382;
    /**
     * Starts at 0, which matches no case in getMaxWidth, so the width is 384 until setPrinterModel
     * recognizes a model. setPrinterModel never resets it: a name in a known family but of no
     * listed model replaces strPrinterModel with the raw input while leaving this number at its
     * previous value.
     */
    private int mPrinterModel = 0;
    /**
     * Stays null until setPrinterModel stores a name; a name of no known family stores none.
     */
    private String strPrinterModel = null;
    /**
     * Stored exactly as passed to setFirmwareVersion; nothing here parses or compares it, and it
     * is null before that call.
     */
    private String mFirmwareVersion = null;
    /**
     * Stored exactly as passed to setManufacturer, and null before that call.
     */
    private String mManufacturer = null;

    /** Maximum width size of printer type 2 inch. */
    static final int MAX_WIDTH_2INCH = 384;
    /** Maximum width size of printer type 3 inch. */
    static final int MAX_WIDTH_3INCH = 512;
    /** Maximum width size of 400 dot printers. */
    static final int MAX_WIDTH_400DOT = 400;
    /** Maximum width size of printer type 3 inch, with 203 dpi. */
    static final int MAX_WIDTH_3INCH_203DPI = 576;
    /** Maximum width size of printer type 3 inch, with 203 dpi, 604 dot. */
    static final int MAX_WIDTH_3INCH_203DPI_604DOT = 604;
    /** Maximum width size of printer type 4 inch. */
    static final int MAX_WIDTH_4INCH = 832;


    /** Customized maximum store image width. */
    private int CustomStoreMaxWidth = 160;
    /** Customized maximum store image height. */
    private int CustomStoreMaxHeight = 64;
    /** Customized maximum display image width. */
    private int CustomDisplayMaxWidth = 240;
    /** Customized maximum display image height. */
    private int CustomDisplayMaxHeight = 64;


    /** Supplies printer model name.
     * @return printer model */
    public String getModelName() {
        // Returns the canonical constant for a recognized model, the raw input when a family
        // prefix matched but no listed model did, or null if setPrinterModel has never stored a
        // name.
        return strPrinterModel;
    }

    /** Supplies printer firmware version.
     * @return printer version */
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    /** Stores printer firmware version.
     * @param nVersion is printer firmware version */
    public void setFirmwareVersion(String nVersion) {
        // Replaces any earlier value; null is accepted and stored.
        mFirmwareVersion = nVersion;
    }

    /** Supplies manufacturer of receipt-printer.
     * @return printer manufactor */
    public String getManufacturer() {
        return mManufacturer;
    }

    /** Stores manufacturer of receipt-printer.
     * @param nManufacturer is printer manufactor */
    public void setManufacturer(String nManufacturer) {
        // Replaces any earlier value; null is accepted and stored.
        mManufacturer = nManufacturer;
    }

    /** Modifies printer model.
     * @param nPrinterModel is printer model */
    public void setPrinterModel(String nPrinterModel) {

        // Matching uses String.indexOf, so a model name anywhere inside a longer reply counts, and
        // the first branch that matches wins. The BGT and Q-series checks come first: the BGT
        // names contain none of the family prefixes tested below, so they would otherwise store
        // nothing. A null argument throws NullPointerException at this first indexOf call.
        if (nPrinterModel.indexOf(BGT_100P) >= 0) {
            mPrinterModel = MODEL_BGT_100P;
            strPrinterModel = BGT_100P;
        } else if (nPrinterModel.indexOf(BGT_102P) >= 0) {
            mPrinterModel = MODEL_BGT_102P;
            strPrinterModel = BGT_102P;
        }

        else if (nPrinterModel.indexOf(SRP_Q300) >= 0) {
            mPrinterModel = MODEL_SRP_Q300;
            strPrinterModel = SRP_Q300;
        } else if (nPrinterModel.indexOf(SRP_Q302) >= 0) {
            mPrinterModel = MODEL_SRP_Q302;
            strPrinterModel = SRP_Q302;
        }

        else if ((nPrinterModel.indexOf("SPP") >= 0) || (nPrinterModel.indexOf("SRP") >= 0) || (nPrinterModel.indexOf("SLP") >= 0)) {

            /** Model: SPP-R200II */
            if (nPrinterModel.indexOf(SPP_R200II) >= 0) {
                // The length tested is that of the whole input, not of the matched part, so any
                // extra characters count. SPP_R200II is 10 characters: an input equal to it stays
                // at the II model, while an input of 12 or more characters that contains it is
                // stored as MODEL_SPP_R200III and SPP_R200III.
                if (nPrinterModel.length() >= 12) {
                    mPrinterModel = MODEL_SPP_R200III;
                    strPrinterModel = SPP_R200III;
                } else {
                    mPrinterModel = MODEL_SPP_R200II;
                    strPrinterModel = SPP_R200II;
                }
            }

            /** Model: SPP-R300 */
            else if (nPrinterModel.indexOf(SPP_R300) >= 0) {
                // The R3xx and R4xx names differ in their digits and none contains another, so
                // their order among these branches does not change the result.
                mPrinterModel = MODEL_SPP_R300;
                strPrinterModel = SPP_R300;
            }

            /** Model: SPP-R310 */
            else if (nPrinterModel.indexOf(SPP_R310) >= 0) {
                mPrinterModel = MODEL_SPP_R310;
                strPrinterModel = SPP_R310;
            }

            /** Model: SPP-R318 */
            else if (nPrinterModel.indexOf(SPP_R318) >= 0) {
                mPrinterModel = MODEL_SPP_R318;
                strPrinterModel = SPP_R318;
            }

            /** Model: SPP-R400 */
            else if (nPrinterModel.indexOf(SPP_R400) >= 0) {
                mPrinterModel = MODEL_SPP_R400;
                strPrinterModel = SPP_R400;
            }

            /** Model: SPP-R410 */
            else if (nPrinterModel.indexOf(SPP_R410) >= 0) {
                mPrinterModel = MODEL_SPP_R410;
                strPrinterModel = SPP_R410;
            }

            /** Model: SPP-R418 */
            else if (nPrinterModel.indexOf(SPP_R418) >= 0) {
                mPrinterModel = MODEL_SPP_R418;
                strPrinterModel = SPP_R418;
            }

            /** Model: SPP-R210 */
            else if (nPrinterModel.indexOf(SPP_R210) >= 0) {
                mPrinterModel = MODEL_SPP_R210;
                strPrinterModel = SPP_R210;
            }

            /** Model: SPP-R220 */
            else if (nPrinterModel.indexOf(SPP_R220) >= 0) {
                mPrinterModel = MODEL_SPP_R220;
                strPrinterModel = SPP_R220;
            }

            /** Model: SRP-350IIOBE */
            else if (nPrinterModel.indexOf(SRP_350IIOBE) >= 0) {
                // SRP_350IIOBE is tested before SRP_350II because its text contains SRP_350II;
                // with the order reversed, an OBE name would be caught by the 350II branch and
                // stored under that model instead.
                mPrinterModel = MODEL_SRP_350IIOBE;
                strPrinterModel = SRP_350IIOBE;
            }

            /** Model: SRP-350II */
            else if (nPrinterModel.indexOf(SRP_350II) >= 0) {
                // Same whole-input length rule with threshold 11: SRP_350II has 9 characters and
                // an input equal to it stays II, while any input of 11 or more characters
                // containing it becomes MODEL_SRP_350III.
                if (nPrinterModel.length() >= 11) {
                    mPrinterModel = MODEL_SRP_350III;
                    strPrinterModel = SRP_350III;
                } else {
                    mPrinterModel = MODEL_SRP_350II;
                    strPrinterModel = SRP_350II;
                }
            }

            /** Model: SRP-352II */
            else if (nPrinterModel.indexOf(SRP_352II) >= 0) {
                // Threshold 11 again: SRP_352II is 9 characters and stays II when given alone,
                // while an input of 11 or more characters containing it becomes MODEL_SRP_352III.
                if (nPrinterModel.length() >= 11) {
                    mPrinterModel = MODEL_SRP_352III;
                    strPrinterModel = SRP_352III;
                } else {
                    mPrinterModel = MODEL_SRP_352II;
                    strPrinterModel = SRP_352II;
                }
            }

            /** Model: SRP-350plusII */
            else if (nPrinterModel.indexOf(SRP_350plusII) >= 0) {
                // SRP_350plusII is 13 characters, so an input equal to it stays II and one of 15
                // or more becomes the III model. SRP_350II is not a substring of this name, so the
                // earlier 350II branch does not catch it.
                if (nPrinterModel.length() >= 15) {
                    mPrinterModel = MODEL_SRP_350plusIII;
                    strPrinterModel = SRP_350plusIII;
                } else {
                    mPrinterModel = MODEL_SRP_350plusII;
                    strPrinterModel = SRP_350plusII;
                }
            }

            /** Model: SRP-352plusII */
            else if (nPrinterModel.indexOf(SRP_352plusII) >= 0) {
                // Same rule as the branch above: 13-character base, threshold 15.
                if (nPrinterModel.length() >= 15) {
                    mPrinterModel = MODEL_SRP_352plusIII;
                    strPrinterModel = SRP_352plusIII;
                } else {
                    mPrinterModel = MODEL_SRP_352plusII;
                    strPrinterModel = SRP_352plusII;
                }
            }

            /** Model: SRP-F310 */
            else if (nPrinterModel.indexOf(SRP_F310) >= 0) {
                // SRP_F310II has exactly 10 characters, so an input equal to it, or any longer
                // input containing SRP_F310, maps to MODEL_SRP_F310II, while the 8-character
                // SRP_F310 given alone maps to MODEL_SRP_F310.
                if (nPrinterModel.length() >= 10) {
                    mPrinterModel = MODEL_SRP_F310II;
                    strPrinterModel = SRP_F310II;
                } else {
                    mPrinterModel = MODEL_SRP_F310;
                    strPrinterModel = SRP_F310;
                }
            }

            /** Model: SRP-F312 */
            else if (nPrinterModel.indexOf(SRP_F312) >= 0) {
                // Same rule as the F310 branch: an input of 10 or more characters containing
                // SRP_F312 becomes the II model.
                if (nPrinterModel.length() >= 10) {
                    mPrinterModel = MODEL_SRP_F312II;
                    strPrinterModel = SRP_F312II;
                } else {
                    mPrinterModel = MODEL_SRP_F312;
                    strPrinterModel = SRP_F312;
                }
            }

            /** Model: SRP-F313II */
            else if (nPrinterModel.indexOf(SRP_F313II) >= 0) {
                // SRP_F313II contains neither SRP_F310 nor SRP_F312, so the two branches above let
                // it through to this one.
                mPrinterModel = MODEL_SRP_F313II;
                strPrinterModel = SRP_F313II;
            }

            /** Model: SRP-330 */
            else if (nPrinterModel.indexOf(SRP_330) >= 0) {
                // SRP_330II is 9 characters, matching the threshold, so it maps to MODEL_SRP_330II
                // and a 7-character SRP_330 maps to MODEL_SRP_330. SRP_332II does not contain
                // SRP_330, so it passes on to its own branch below.
                if (nPrinterModel.length() >= 9) {
                    mPrinterModel = MODEL_SRP_330II;
                    strPrinterModel = SRP_330II;
                } else {
                    mPrinterModel = MODEL_SRP_330;
                    strPrinterModel = SRP_330;
                }
            }

            /** Model: SRP-332II */
            else if (nPrinterModel.indexOf(SRP_332II) >= 0) {
                mPrinterModel = MODEL_SRP_332II;
                strPrinterModel = SRP_332II;
            }

            /** Model: SRP-340II */
            else if (nPrinterModel.indexOf(SRP_340II) >= 0) {
                mPrinterModel = MODEL_SRP_340II;
                strPrinterModel = SRP_340II;
            }

            /** Model: SRP-342II */
            else if (nPrinterModel.indexOf(SRP_342II) >= 0) {
                mPrinterModel = MODEL_SRP_342II;
                strPrinterModel = SRP_342II;
            }

            /** Model: SPP-100II */
            else if (nPrinterModel.indexOf(SPP_100II) >= 0) {
                // Stores 1002, the same number the BGT_102P branch stores; only strPrinterModel
                // distinguishes the two afterwards.
                mPrinterModel = MODEL_SPP_100II;
                strPrinterModel = SPP_100II;
            }

            /** Model: SRP-275 */
            else if (nPrinterModel.indexOf(SRP_275) >= 0) {
                mPrinterModel = MODEL_SRP_275;
                strPrinterModel = SRP_275;
            }

            /** Model: SRP-150 */
            else if (nPrinterModel.indexOf(SRP_150) >= 0) {
                mPrinterModel = MODEL_SRP_150;
                strPrinterModel = SRP_150;
            }

            /** Model: STP-103II */
            else if (nPrinterModel.indexOf(STP_103II) >= 0) {
                // Reached only when the input also carries one of the family prefixes tested by
                // the enclosing condition, because STP_103II itself contains none of them.
                mPrinterModel = MODEL_STP_103II;
                strPrinterModel = STP_103II;
            }

            /** Model: SRP-380 */
            else if (nPrinterModel.indexOf(SRP_380) >= 0) {
                mPrinterModel = MODEL_SRP_380;
                strPrinterModel = SRP_380;
            }

            /** Model: SRP-382 */
            else if (nPrinterModel.indexOf(SRP_382) >= 0) {
                mPrinterModel = MODEL_SRP_382;
                strPrinterModel = SRP_382;
            }

            /** Model: SRP-S300 */
            else if (nPrinterModel.indexOf(SRP_S300) >= 0) {
                mPrinterModel = MODEL_SRP_S300;
                strPrinterModel = SRP_S300;
            }

            /** Model: SRP-Q300 */
            else if (nPrinterModel.indexOf(SRP_Q300) >= 0) {
                mPrinterModel = MODEL_SRP_Q300;
                strPrinterModel = SRP_Q300;
            }

            /** Model: SRP-Q302 */
            else if (nPrinterModel.indexOf(SRP_Q302) >= 0) {
                mPrinterModel = MODEL_SRP_Q302;
                strPrinterModel = SRP_Q302;
            }

            /** Model: SRP-QE300 */
            else if (nPrinterModel.indexOf(SRP_QE300) >= 0) {
                // SRP_QE300 does not contain SRP_Q300, since the latter ends in _Printer, so QE
                // names are not caught by the Q-series checks above.
                mPrinterModel = MODEL_SRP_QE300;
                strPrinterModel = SRP_QE300;
            }

            /** Model: SRP-QE302 */
            else if (nPrinterModel.indexOf(SRP_QE302) >= 0) {
                mPrinterModel = MODEL_SRP_QE302;
                strPrinterModel = SRP_QE302;
            } else
                strPrinterModel = nPrinterModel;
        }
    }

    /**
     * Numeric code page values returned by getCodepage. CP_1252_LATIN1 and USER_CODE_PAGE have no
     * matching name in setCodepage, so that method never produces 16 or 255; those two are
     * available only as constants for callers.
     */
    public static final int CP_437_USA = 0;
    public static final int CP_KATAKANA = 1;
    public static final int CP_850_MULTILINGUAL = 2;
    public static final int CP_860_PORTUGUESE = 3;
    public static final int CP_863_CANADIAN_FRENCH = 4;
    public static final int CP_865_NORDIC = 5;
    public static final int CP_1252_LATIN1 = 16;
    public static final int CP_866_CYRILLIC2 = 17;
    public static final int CP_852_LATIN2 = 18;
    public static final int CP_858_EURO = 19;
    public static final int CP_862_HEBREW_DOS_CODE = 21;
    public static final int CP_864_ARABIC = 22;
    public static final int CP_THAI42 = 23;
    public static final int CP_1253_GREEK = 24;
    public static final int CP_1254_TURKISH = 25;
    public static final int CP_1257_BALTIC = 26;
    public static final int CP_FARSI = 27;
    public static final int CP_1251_CYRILLIC = 28;
    public static final int CP_737_GREEK = 29;
    public static final int CP_775_BALTIC = 30;
    public static final int CP_THAI14 = 31;
    public static final int CP_1255_HEBREW_NEW_CODE = 33;
    public static final int CP_THAI11 = 34;
    public static final int CP_THAI18 = 35;
    public static final int CP_855_CYRILLIC = 36;
    public static final int CP_857_TURKISH = 37;
    public static final int CP_928_GREEK = 38;
    public static final int CP_THAI16 = 39;
    public static final int CP_1256_ARABIC = 40;
    public static final int CP_1258_VIETNAM = 41;
    public static final int CP_KHMER_CAMBODIA = 42;
    public static final int CP_1250_CZECH = 47;
    public static final int USER_CODE_PAGE = 255;

    /**
     * Names searched for as substrings of the setCodepage argument, tested in the order
     * setCodepage lists them.
     */
    private static final String CODE_PAGE_PC437 = "PC437";
    private static final String CODE_PAGE_KATAKANA = "KATAKANA";
    private static final String CODE_PAGE_PC850 = "PC850";
    private static final String CODE_PAGE_PC860 = "PC860";
    private static final String CODE_PAGE_PC863 = "PC863";
    private static final String CODE_PAGE_PC865 = "PC865";
    private static final String CODE_PAGE_PC866 = "PC866";
    private static final String CODE_PAGE_PC852 = "PC852";
    private static final String CODE_PAGE_PC858 = "PC858";
    private static final String CODE_PAGE_PC862 = "PC862";
    private static final String CODE_PAGE_PC864 = "PC864";
    private static final String CODE_PAGE_THAI42 = "THAI42";
    private static final String CODE_PAGE_WPC1253 = "WPC1253";
    private static final String CODE_PAGE_WPC1254 = "WPC1254";
    private static final String CODE_PAGE_WPC1257 = "WPC1257";
    private static final String CODE_PAGE_FARSI = "FARSI";
    private static final String CODE_PAGE_WPC1251 = "WPC1251";
    private static final String CODE_PAGE_PC737 = "PC737";
    private static final String CODE_PAGE_THAI14 = "THAI14";
    private static final String CODE_PAGE_WPC1255 = "WPC1255";
    private static final String CODE_PAGE_THAI11 = "THAI11";
    private static final String CODE_PAGE_THAI18 = "THAI18";
    private static final String CODE_PAGE_PC855 = "PC855";
    private static final String CODE_PAGE_PC857 = "PC857";
    private static final String CODE_PAGE_PC928 = "PC928";
    private static final String CODE_PAGE_THAI16 = "THAI16";
    private static final String CODE_PAGE_WPC1256 = "WPC1256";
    private static final String CODE_PAGE_WPC1258 = "WPC1258";
    private static final String CODE_PAGE_KHMER = "KHMER";
    private static final String CODE_PAGE_WPC1250 = "WPC1250";
    /**
     * Defaults to 0, the value of CP_437_USA, so getCodepage reports that code page before any
     * successful setCodepage; a name that matches nothing leaves the previous value in place.
     */
    private int nCodepage;

    /** Modifies code page.
     * @param codepage codepage as String. */
    public void setCodepage(String codepage) {

        /** Code page: PC437 */
        if (codepage.indexOf(CODE_PAGE_PC437) >= 0) {
            // The branches run in order and the first substring match wins, so an argument
            // mentioning both PC437 and PC850 resolves to 0. No name in the list contains another,
            // for example the PC85x names differ in their last digit, so the order matters only
            // for arguments naming several code pages. A null argument throws NullPointerException
            // here.
            nCodepage = CP_437_USA;
        }

        /** Code page: KATAKANA */
        else if (codepage.indexOf(CODE_PAGE_KATAKANA) >= 0) {
            nCodepage = CP_KATAKANA;
        }

        /** Code page: PC850 */
        else if (codepage.indexOf(CODE_PAGE_PC850) >= 0) {
            nCodepage = CP_850_MULTILINGUAL;
        }

        /** Code page: PC860 */
        else if (codepage.indexOf(CODE_PAGE_PC860) >= 0) {
            nCodepage = CP_860_PORTUGUESE;
        }

        /** Code page: PC863 */
        else if (codepage.indexOf(CODE_PAGE_PC863) >= 0) {
            nCodepage = CP_863_CANADIAN_FRENCH;
        }

        /** Code page: PC865 */
        else if (codepage.indexOf(CODE_PAGE_PC865) >= 0) {
            nCodepage = CP_865_NORDIC;
        }

        /** Code page: PC866 */
        else if (codepage.indexOf(CODE_PAGE_PC866) >= 0) {
            // PC866 maps to 17, the next number after CP_1252_LATIN1's 16, which no name here
            // produces.
            nCodepage = CP_866_CYRILLIC2;
        }

        /** Code page: PC852 */
        else if (codepage.indexOf(CODE_PAGE_PC852) >= 0) {
            nCodepage = CP_852_LATIN2;
        }

        /** Code page: PC858 */
        else if (codepage.indexOf(CODE_PAGE_PC858) >= 0) {
            nCodepage = CP_858_EURO;
        }

        /** Code page: PC862 */
        else if (codepage.indexOf(CODE_PAGE_PC862) >= 0) {
            nCodepage = CP_862_HEBREW_DOS_CODE;
        }

        /** Code page: PC864 */
        else if (codepage.indexOf(CODE_PAGE_PC864) >= 0) {
            nCodepage = CP_864_ARABIC;
        }

        /** Code page: THAI42 */
        else if (codepage.indexOf(CODE_PAGE_THAI42) >= 0) {
            nCodepage = CP_THAI42;
        }

        /** Code page: WPC1253 */
        else if (codepage.indexOf(CODE_PAGE_WPC1253) >= 0) {
            nCodepage = CP_1253_GREEK;
        }

        /** Code page: WPC1254 */
        else if (codepage.indexOf(CODE_PAGE_WPC1254) >= 0) {
            nCodepage = CP_1254_TURKISH;
        }

        /** Code page: WPC1257 */
        else if (codepage.indexOf(CODE_PAGE_WPC1257) >= 0) {
            nCodepage = CP_1257_BALTIC;
        }

        /** Code page: FARSI */
        else if (codepage.indexOf(CODE_PAGE_FARSI) >= 0) {
            nCodepage = CP_FARSI;
        }

        /** Code page: WPC1251 */
        else if (codepage.indexOf(CODE_PAGE_WPC1251) >= 0) {
            nCodepage = CP_1251_CYRILLIC;
        }

        /** Code page: PC737 */
        else if (codepage.indexOf(CODE_PAGE_PC737) >= 0) {
            nCodepage = CP_737_GREEK;
        }

        /** Code page: THAI14 */
        else if (codepage.indexOf(CODE_PAGE_THAI14) >= 0) {
            nCodepage = CP_THAI14;
        }

        /** Code page: WPC1255 */
        else if (codepage.indexOf(CODE_PAGE_WPC1255) >= 0) {
            nCodepage = CP_1255_HEBREW_NEW_CODE;
        }

        /** Code page: THAI11 */
        else if (codepage.indexOf(CODE_PAGE_THAI11) >= 0) {
            nCodepage = CP_THAI11;
        }

        /** Code page: THAI18 */
        else if (codepage.indexOf(CODE_PAGE_THAI18) >= 0) {
            nCodepage = CP_THAI18;
        }

        /** Code page: PC855 */
        else if (codepage.indexOf(CODE_PAGE_PC855) >= 0) {
            nCodepage = CP_855_CYRILLIC;
        }

        /** Code page: PC857 */
        else if (codepage.indexOf(CODE_PAGE_PC857) >= 0) {
            nCodepage = CP_857_TURKISH;
        }

        /** Code page: PC928 */
        else if (codepage.indexOf(CODE_PAGE_PC928) >= 0) {
            nCodepage = CP_928_GREEK;
        }

        /** Code page: THAI16 */
        else if (codepage.indexOf(CODE_PAGE_THAI16) >= 0) {
            nCodepage = CP_THAI16;
        }

        /** Code page: WPC1256 */
        else if (codepage.indexOf(CODE_PAGE_WPC1256) >= 0) {
            nCodepage = CP_1256_ARABIC;
        }

        /** Code page: WPC1258 */
        else if (codepage.indexOf(CODE_PAGE_WPC1258) >= 0) {
            nCodepage = CP_1258_VIETNAM;
        }

        /** Code page: KHMER */
        else if (codepage.indexOf(CODE_PAGE_KHMER) >= 0) {
            nCodepage = CP_KHMER_CAMBODIA;
        }

        /** Code page: WPC1250 */
        else if (codepage.indexOf(CODE_PAGE_WPC1250) >= 0) {
            // There is no final else, so an argument matching none of the names leaves nCodepage
            // unchanged rather than resetting it to 0.
            nCodepage = CP_1250_CZECH;
        }
    }

    /** Supplies code page.
     * @return codepage is receipt printer code page. */
    public int getCodepage() {
        // Returns the last matched code page number, or 0 if setCodepage has never matched.
        return nCodepage;
    }

    /** Supplies maximum print width in dots for the current printer model. */
    public int getMaxWidth() {
        // Widths are in dots and depend only on the number in mPrinterModel. Unlisted IDs,
        // including 0 before any model is set and the IDs of recognized models with no case here,
        // fall to the default of 384. For example, after setPrinterModel(SRP_F313II) mPrinterModel
        // is 703132 and this returns 604; after SPP_R200II it is 2002, which has no case, so 384.
        switch (mPrinterModel) {
            case MODEL_SRP_350II:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_350III:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_350IIOBE:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_352II:
                // The 352 variants return 576 while the matching 350 variants return 512.
                return MAX_WIDTH_3INCH_203DPI;
            case MODEL_SRP_352III:
                return MAX_WIDTH_3INCH_203DPI;
            case MODEL_SRP_350plusII:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_350plusIII:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_352plusII:
                return MAX_WIDTH_3INCH_203DPI;
            case MODEL_SRP_352plusIII:
                return MAX_WIDTH_3INCH_203DPI;

            // The R3xx models share 576 dots and the R4xx models below share 832; the R2xx models
            // have no case and get the 384 default.
            case MODEL_SPP_R300:
                return MAX_WIDTH_3INCH_203DPI;
            case MODEL_SPP_R310:
                return MAX_WIDTH_3INCH_203DPI;
            case MODEL_SPP_R318:
                return MAX_WIDTH_3INCH_203DPI;
            case MODEL_SPP_R400:
                return MAX_WIDTH_4INCH;
            case MODEL_SPP_R410:
                return MAX_WIDTH_4INCH;
            case MODEL_SPP_R418:
                return MAX_WIDTH_4INCH;

            case MODEL_SRP_330:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_330II:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_340II:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_342II:
                return MAX_WIDTH_3INCH_203DPI;
            case MODEL_SRP_332II:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_275:
                // SRP_275 is the only model mapped to the 400-dot width.
                return MAX_WIDTH_400DOT;
            case MODEL_SRP_150:
                // SRP_150 explicitly returns 384, the same value the default gives.
                return MAX_WIDTH_2INCH;

            case MODEL_SRP_380:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_382:
                return MAX_WIDTH_3INCH_203DPI;

            case MODEL_SRP_F310:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_F310II:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_F312:
                return MAX_WIDTH_3INCH_203DPI;
            case MODEL_SRP_F312II:
                return MAX_WIDTH_3INCH_203DPI;
            case MODEL_SRP_F313II:
                // SRP_F313II is the only model mapped to 604 dots; the other F31x models get 512
                // or 576.
                return MAX_WIDTH_3INCH_203DPI_604DOT;

            case MODEL_SRP_S300:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_Q300:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_Q302:
                // The Q and QE models follow the same split: the 300 variants return 512 and the
                // 302 variants return 576.
                return MAX_WIDTH_3INCH_203DPI;
            case MODEL_SRP_QE300:
                return MAX_WIDTH_3INCH;
            case MODEL_SRP_QE302:
                return MAX_WIDTH_3INCH_203DPI;

            default:
                // Covers 0, the shared 1002 of the BGT_102P and SPP_100II models, and every other
                // ID without a case above.
                return MAX_WIDTH_2INCH;
        }
    }


    /** Supplies customized printer store image width. */
    public int getBCDStoreImageMaxWidth() {
        // The store image limits start at 160 by 64 and the display limits at 240 by 64; they are
        // per instance and are not tied to the printer model or to getMaxWidth.
        return CustomStoreMaxWidth;
    }

    /** Modifies customized printer store image width. */
    public void setBCDStoreImageMaxWidth(int nMaxWidth) {
        // Accepts any int without a range check, so zero or negative values are stored and
        // returned as given.
        CustomStoreMaxWidth = nMaxWidth;
    }

    /** Supplies customized printer store image height. */
    public int getBCDStoreImageMaxHeight() {
        return CustomStoreMaxHeight;
    }

    /** Modifies customized printer store image height. */
    public void setBCDStoreImageMaxHeight(int nMaxHeight) {
        // Accepts any int without a range check, as the width setter does.
        CustomStoreMaxHeight = nMaxHeight;
    }

    /** Supplies customized printer display image width. */
    public int getBCDDisplayImageMaxWidth() {
        return CustomDisplayMaxWidth;
    }

    /** Modifies customized printer display image width. */
    public void setBCDDisplayImageMaxWidth(int nMaxWidth) {
        // Accepts any int without a range check, so the 240 default is replaced outright.
        CustomDisplayMaxWidth = nMaxWidth;
    }

    /** Supplies customized printer display image height. */
    public int getBCDDisplayImageMaxHeight() {
        return CustomDisplayMaxHeight;
    }

    /** Modifies customized printer display image height. */
    public void setBCDDisplayImageMaxHeight(int nMaxHeight) {
        // Accepts any int without a range check, so the 64 default is replaced outright.
        CustomDisplayMaxHeight = nMaxHeight;
    }

}

/*
 * Drives a Bluetooth LE device from one full-screen activity. It checks Bluetooth, location and
 * runtime permissions, then finds and connects to a device through the BLEManager singleton. Most
 * command buttons follow one path: the guard checks run, a frame is built with head and bean, its
 * command ID is stored in curtSendCammamd, a loading dialog opens and bleManager.sendMessage is
 * called. Replies reach processBoothRecvMsg, which matches the reply's ID against curtSendCammamd
 * and sets buttons, animations and phone media playback. configButton keeps each button's on or
 * off state in its view tag, and the click handlers read that tag to choose between a start
 * command and an off command. A dropped link starts a reconnect loop that rescans until services
 * are found, the notice callback fires, or a 90 second timer resets everything.
 */
package com.example.myapplication;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;

import com.example.myapplication.ble.BLEManager;
import com.example.myapplication.ble.OnBleConnectListener;
import com.example.myapplication.ble.OnDeviceSearchListener;
import com.example.myapplication.permission.PermissionListener;
import com.example.myapplication.permission.PermissionRequest;
import com.example.myapplication.util.ClsUtils;
import com.example.myapplication.util.SingletonStarving;
import com.example.myapplication.util.TypeConversion;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private Boolean isPlayDance = false;
    /**
     * Set at once by startSwingAnimation and stopSwingAnimation, before their posted UI work runs.
     * Repeated start calls therefore build only one swing animation, and a stop does nothing
     * unless a start came first.
     */
    private Boolean isPlaySwing = false;
    /**
     * Used as both the down time and the up time of the synthetic media key events. It is only
     * assigned here, so both times are 0.
     */
    private long eventtime = 0L;
    /**
     * True while the reconnect message is showing. On each retry it keeps reConnectDevice from
     * dismissing that message and showing it again. It is cleared when services are found or
     * reconnecting is abandoned.
     */
    private boolean showMessageNotice = false;

    /**
     * Last swing started on pointer_image, kept so stopSwingAnimation can cancel it; every start
     * makes a new instance.
     */
    private SwingAnimation swingAnimation;

    /**
     * Image buttons whose view tag holds their state: configButton sets a non-null tag for on and
     * null for off.
     */
    private ImageView mbutton_music,mbutton_play,mbutton_next,netWorkButton,gotoLogText,closeButton;

    /**
     * Swing and timing buttons. A null tag means off, so a click sends the numbered start command;
     * a non-null tag sends the group's off command.
     */
    private Button mSwing1Button,mSwing2Button,mSwing3Button,mSwing4Button,mSwing5Button,mTiming1Button,mTiming2Button,mTiming3Button;

    /**
     * View rotated by the swing animation and returned to its rest angle by initPointer.
     */
    private LinearLayout pointer_image;
    private ImageView dance_up_image,dance_down_image;

    /**
     * Runtime permissions requested below Android 12; initPermissions builds a longer local array
     * for Android 12 and later.
     */
    private String[] requestPermissionArray = {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Replaced by the list handed to onDenied; each entry then gets its own dialog.
     */
    private List<String> deniedPermissionList = new ArrayList<>();

    /**
     * Set true only in onServiceDiscoverySucceed, after services are found, not when the link
     * first comes up. checkconnectDevice and every click guard depend on it.
     */
    private boolean isConnected = false;
    /**
     * Follows bit 0 of byte 8 in the configuration reply, or the state byte of a power reply. When
     * false, most command buttons return silently once the connection check passes.
     */
    private boolean isBluePWorking = false;
    /**
     * Chooses the path the scan and connect failure callbacks take: true sends them back into
     * reConnectDevice for another try, false gives up and resets the controls.
     */
    private boolean isReConnecting = false;


    /**
     * Set from BLEManager.getInstance() in checkEnovrion, which onCreate calls, and again lazily
     * by several handlers that find it null.
     */
    private BLEManager bleManager ;
    /**
     * The single "not connecting" notice from checkconnectDevice. An older one is dismissed before
     * a new one is made, and stopNoticeRunnable dismisses it and clears the field.
     */
    private AlertDialog noticeDialog = null;
    /**
     * Command ID of the request waiting for a reply; 0 means none. processBoothRecvMsg treats a
     * message as a reply only when its ID equals this value and the value is positive, then resets
     * it to 0. A second copy of the same reply therefore falls through to the unsolicited
     * handling.
     */
    private short curtSendCammamd = 0;
    private short curtOperateCammamd = 0;
    /**
     * Only ever assigned false in this class, so the delayed check in onCreate always calls
     * startMain.
     */
    private boolean isStart = false;

    /**
     * Passed with WRITE_UUID and READ_UUID, unchanged, to connectBleDevice when a device is found.
     */
    public static final String SERVICE_UUID = "";
    /*写特征值的uuid*/
    public static final String WRITE_UUID = "";
    /*读特征值的uuid*/
    public static final String READ_UUID = "";

    /**
     * The order of steps matters here. requestWindowFeature must come before setContentView, or
     * the framework throws. initViews fills the view fields that configButton and the animations
     * use, then checkEnovrion sets bleManager and may show a Bluetooth dialog. initPermissions can
     * stack permission dialogs on top of that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // Portrait is locked only if the activity starts in portrait; starting in landscape leaves
        // the orientation free.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initViews();
        checkEnovrion();
        initPermissions();
        // Records whether music was already playing at launch. playMusic resumes playback only
        // when this was true, so every reset sends play only to media the user already had
        // running.
        AudioManager mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        originPlayMusice = mAudioManager.isMusicActive();

        isStart = false;
        // The no-argument Handler binds to the main thread's looper here, so startMain runs on the
        // UI thread 500 ms later, where it can build a dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isStart == false){
                    startMain();
                }
            }
        },500);
        // Registers this activity with the application object, whose onTerminate the quit dialogs
        // and the close button call.
        AgentApplication.getInstance().addActivity(this);
    }

    /**
     * Parses a fixed cutoff with the pattern yyyy-MM-dd HH:mm and compares it with the current
     * time. Once the cutoff is strictly earlier, it shows a non-cancelable dialog whose only
     * button calls onTerminate on the application. If parsing throws ParseException, the flag
     * stays false and no dialog appears.
     */
    private void startMain(){
        boolean isComingEXpire = false;
        try {
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date nowDate = new Date(System.currentTimeMillis());
            Date begin = dfs.parse("");
            if(begin.getTime() < nowDate.getTime()){
                isComingEXpire = true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(isComingEXpire){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage("已经超出此功能使用的有效期，使用失败！");
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AgentApplication.getInstance().onTerminate();
                }
            }).setCancelable(false);
            builder.create().show();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every runnable pending on mHandler, the 90 second reconnect deadline and the
        // notice dismissal included, so none of them runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        // Stops any scan and then drops the link through the shared BLEManager instance.
        if (bleManager != null) {
            bleManager.stopDiscoveryDevice();
            bleManager.disConnectDevice();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    //判断定位服务是否开启
    public static boolean isLocServiceEnable(Context context) {
        // True when either the GPS provider or the network location provider is enabled; false
        // only when both are off.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }



    /**
     * Reads an app-op mode for this package by looking up the int-code checkOp(int, int, String)
     * overload through reflection and invoking it with the op code and Binder.getCallingUid(). If
     * lookup or invocation throws, the stack trace is printed and the result comes instead from
     * AppOpsManagerCompat.noteOp, using the string op name and this app's uid. noteOp also records
     * the access as it checks it.
     */
    public static int checkOp(Context context, int op, String opString) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        Class<?> appOpsManagerClass = appOpsManager.getClass();
        try {
            Method checkOp = appOpsManagerClass.getDeclaredMethod("checkOp", int.class, int.class, String.class);
            return (int) checkOp.invoke(appOpsManager, op, Binder.getCallingUid(), context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AppOpsManagerCompat.noteOp(context, opString, context.getApplicationInfo().uid, context.getPackageName());
    }

    //检查定位权限
    boolean checkLocation() {
        // True only when location services are on and ACCESS_FINE_LOCATION is granted; coarse
        // location alone is not enough.
        boolean ok = isLocServiceEnable(this);
        if (ok) {
            int permission1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permission1 == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Guard used by the command and connect buttons. It returns true only when location services
     * are on, neither app-op check reports MODE_IGNORED, and fine location is granted. Every false
     * path shows a non-cancelable dialog, so each rejected click opens another one.
     */
    private boolean checkLocationPermission() {
        //如果没有开启定位功能，则引导用户开启定位
        if (!isLocServiceEnable(MainActivity.this)) {
            isHarmonyOs();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage("");
            // The listener is empty, so clicking only closes the dialog and the user must turn
            // location on alone.
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).setCancelable(false);
            builder.create().show();
            return false;
        } else {
            // Op codes 2 and 1 are both checked, each with the fine-location name for the noteOp
            // fallback. MODE_IGNORED from either means the app is blocked, and the request step is
            // skipped.
            int op = checkOp(MainActivity.this, 2, AppOpsManager.OPSTR_FINE_LOCATION);
            int op2 = checkOp(MainActivity.this, 1, AppOpsManager.OPSTR_FINE_LOCATION);
            boolean canRequest = (AppOpsManager.MODE_IGNORED != op) && (AppOpsManager.MODE_IGNORED != op2);
            if (canRequest) {
                if (checkLocation()) {
                    return true;
                }
            }
        }
        // Reached when an app-op blocks location or the permission is missing; the dialog offers
        // only the system settings route.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("请进入系统应用管理打开应用Sample Rocker的位置信息权限！");
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // On HarmonyOS this opens the general application list. Elsewhere it targets the
                // settings app's InstalledAppDetails component with a package: URI so this app's
                // own page opens. If that explicit component does not exist on a device,
                // startActivity throws ActivityNotFoundException.
                if (isHarmonyOs()) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    ComponentName comp = new ComponentName("com.android.settings",
                            "com.android.settings.applications.InstalledAppDetails");
                    intent.setComponent(comp);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        }).setCancelable(false);
        builder.create().show();
        return false;
    }

    /**
     * Loads a build class by name through reflection and calls its getOsBrand method, passing the
     * Class object as the receiver. It compares the result with Harmony, ignoring case. Any
     * Throwable, such as a missing class or method, returns false.
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("");
            Method method = buildExClass.getMethod("getOsBrand");
            String osBrand = method.invoke(buildExClass).toString();
            return "Harmony".equalsIgnoreCase(osBrand);
        } catch (Throwable e) {
            return false;
        }
    }

    //获取权限
    private void initPermissions(){
        // Requests location at runtime, adding BLUETOOTH_CONNECT and BLUETOOTH_SCAN on Android 12
        // (API 31) and later, where scanning and connecting need them. Granting does nothing more.
        // On denial one dialog is shown per denied permission, and every dialog's button calls
        // onTerminate, so refusing any single permission closes the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This local array shadows the field of the same name, and only this branch uses it.
            String[] requestPermissionArray = {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_SCAN};
            PermissionRequest permissionRequest = new PermissionRequest();
            permissionRequest.requestRuntimePermission(MainActivity.this,requestPermissionArray,new PermissionListener(){
                @Override
                public void onGranted() {

                }
                @Override
                public void onDenied(List<String> deniedPermission){
                    // Stores the denied list in the field; the loop then stacks one dialog per
                    // entry, the last on top.
                    deniedPermissionList = deniedPermission;
                    for (String permission : deniedPermissionList) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("")
                                .setMessage("" + permission + "")
                                .setPositiveButton("", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        AgentApplication.getInstance().onTerminate();
                                    }
                                }).show();
                    }
                }
            });
        }else {
            // Below Android 12 only the two location permissions in the field are requested;
            // denials are handled the same way.
            PermissionRequest permissionRequest = new PermissionRequest();
            permissionRequest.requestRuntimePermission(MainActivity.this,requestPermissionArray,new PermissionListener(){
                @Override
                public void onGranted() {
                }
                @Override
                public void onDenied(List<String> deniedPermission){
                    deniedPermissionList = deniedPermission;
                    for (String permission : deniedPermissionList) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("")
                                .setMessage("" +  permission + "")
                                .setPositiveButton("", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        AgentApplication.getInstance().onTerminate();
                                    }
                                }).show();
                    }
                }
            });
        }
    }

    //检测蓝牙环境
    boolean checkEnovrion(){

        // Called at startup and at the start of most click handlers. It gets the BLEManager
        // singleton, runs initBle for this activity and returns true only when initBle and then
        // isEnable both return true. A false initBle shows a dialog that finishes the activity. A
        // false isEnable offers to open Bluetooth, and its negative button terminates the app.
        // Each failing call shows a new dialog, so repeated clicks stack them.
        bleManager = BLEManager.getInstance();
        boolean isCanSupport = bleManager.initBle(MainActivity.this);
        if(!isCanSupport){
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("")
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).show();
            return false;
        } else {
            Boolean isOpenBlueTP = bleManager.isEnable();
            if(!isOpenBlueTP){
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage("该设备没有打开蓝牙，去打开？")
                        .setPositiveButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //跳转蓝牙连接
                                bleManager.openBluetooth(MainActivity.this,false);
                            }
                        }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AgentApplication.getInstance().onTerminate();
                    }
                }).show();
                return false;
            }
        }
        return true;
    }

    //检测连接状态
    boolean checkconnectDevice(){
        // Returns isConnected. When false it first shows a non-cancelable "not connecting" notice,
        // replacing any earlier one, and posts stopNoticeRunnable for 1500 ms later. Each call
        // posts its own dismissal. A click at 0 ms and another at 1000 ms lets the first runnable
        // close the second notice at 1500 ms.
        if(!isConnected){
            if(noticeDialog != null){
                noticeDialog.dismiss();
            }
            noticeDialog = new AlertDialog.Builder(this).create();
            noticeDialog.setTitle("notice");
            noticeDialog.setMessage("bluetooth swing not connecting");
            noticeDialog.setCancelable(false);
            noticeDialog.show();
            mHandler.postDelayed(stopNoticeRunnable, 1500);
        }

        return isConnected;
    }

    //初始化控件处理事件

    void initViews() {

        // Binds the views, clears the state tags, resets the pointer and installs every click
        // handler. The command handlers share one pattern. After the checks, head is built with
        // init, setCommandID and setChecksum in that order. Its ID is stored in curtSendCammamd
        // for reply matching. A loading dialog then stays up until a reply, a write failure or a
        // false return from sendMessage.
        closeButton = findViewById(R.id.close_app);
        netWorkButton = findViewById(R.id.network);
        dance_down_image = findViewById(R.id.dance_down);
        dance_up_image = findViewById(R.id.dance_up);
        pointer_image = findViewById(R.id.dance_pointer);

        mbutton_music = findViewById(R.id.button_music);
        mbutton_play = findViewById(R.id.button_play);
        mbutton_next =findViewById(R.id.button_next);
        mSwing1Button = findViewById(R.id.mSwing1Button);
        mSwing2Button = findViewById(R.id.mSwing2Button);
        mSwing3Button = findViewById(R.id.mSwing3Button);
        mSwing4Button = findViewById(R.id.mSwing4Button);
        mSwing5Button = findViewById(R.id.mSwing5Button);
        mTiming1Button = findViewById(R.id.mTiming1Button);
        mTiming2Button = findViewById(R.id.mTiming2Button);
        mTiming3Button = findViewById(R.id.mTiming3Button);
        gotoLogText = findViewById(R.id.go_Log);

        // These buttons start with a null tag, the off state the click handlers test; the device's
        // configuration reply turns them on.
        mbutton_music.setTag(null);
        mbutton_play.setTag(null);
        mbutton_next.setTag(null);
        netWorkButton.setTag(null);
        mSwing1Button.setTag(null);
        mSwing2Button.setTag(null);
        mSwing3Button.setTag(null);
        mSwing5Button.setTag(null);
        mTiming1Button.setTag(null);
        mTiming2Button.setTag(null);
        mTiming3Button.setTag(null);

        // Puts the pointer at its rest angle before any swing runs.
        initPointer();

        //查看日志
        gotoLogText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the log screen with no Bluetooth or connection check.
                startActivity(new Intent(MainActivity.this,ZJLogActivity.class));
            }
        });

        //播放
        mbutton_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order, and each returns silently apart from the dialog it
                // may show. A false isBluePWorking also stops here, so music control needs the
                // device reported as working.
                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }

                if(!checkconnectDevice()){
                    return;
                }else if(isBluePWorking == false){
                    return;
                }

                if(bleManager != null){
                    // The reply is handled by the SEND_PLAY_BLUEBOOTH_MUSICE branch of
                    // processBoothRecvMsg, which sets the music and next buttons and the dance
                    // animation from byte 8.
                    head sendHead = new head();
                    sendHead.init();
                    sendHead.setCommandID(bean.SEND_PLAY_BLUEBOOTH_MUSICE);
                    sendHead.setChecksum();
                    curtSendCammamd = bean.SEND_PLAY_BLUEBOOTH_MUSICE;

                    // Dismissing before showing keeps a single loading dialog when clicks come in
                    // quick succession.
                    LoadingDialogUtils.dismiss();
                    LoadingDialogUtils.show(MainActivity.this, false);

                    // 15000 is passed as sendMessage's second argument. A false return closes the
                    // loading dialog at once, since the reply path would otherwise be the only
                    // thing to close it.
                    boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                    if(!isCanSend){
                        LoadingDialogUtils.dismiss();
                    }
                }
            }
        });

        //开关机
        mbutton_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The power command has no isBluePWorking check, so it can be sent while the
                // device reports itself off; its reply sets isBluePWorking from byte 8.
                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }
                Log.i("Tag","-----------netWorkButton-------------");
                if(!checkconnectDevice()){
                    return;
                }

                if(bleManager != null){
                    head sendHead = new head();
                    sendHead.init();
                    sendHead.setCommandID(bean.SEND_PLAY_SHUT_DOWN);
                    sendHead.setChecksum();
                    curtSendCammamd = bean.SEND_PLAY_SHUT_DOWN;

                    LoadingDialogUtils.dismiss();
                    LoadingDialogUtils.show(MainActivity.this, false);

                    boolean isCanSend = bleManager.sendMessage(sendHead.getContent(), 15000);
                    if (!isCanSend) {
                        LoadingDialogUtils.dismiss();
                    }
                }
            }
        });

        //下一首
        mbutton_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing unless the next button is on, a state set only by the configuration
                // and music replies. This test comes before the environment checks, so clicking an
                // off next button shows no dialogs.
                if(mbutton_next.getTag() == null){
                    return;
                }
                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }
                Log.i("Tag","-----------netWorkButton-------------");

                if(!checkconnectDevice()){
                    return;
                }

                if(bleManager != null){

                    head sendHead = new head();
                    sendHead.init();
                    // The reply to this command only clears the pending ID; no button changes.
                    sendHead.setCommandID(bean.SEND_NEXT_BLUEBOOTH_MUSICE);
                    sendHead.setChecksum();
                    curtSendCammamd = bean.SEND_NEXT_BLUEBOOTH_MUSICE;

                    LoadingDialogUtils.dismiss();
                    LoadingDialogUtils.show(MainActivity.this, false);

                    boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                    if(!isCanSend){
                        LoadingDialogUtils.dismiss();
                    }
                }
            }
        });

        //摇摆
        mSwing1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }
                Log.i("Tag","-----------netWorkButton-------------");

                if(!checkconnectDevice()){
                    return;
                }else if(isBluePWorking == false){
                    return;
                }

                // A null tag means swing 1 is off, so the click starts it. Otherwise the shared
                // SEND_PLAY_SWING_OFF is sent, and its reply turns all five swing buttons off and
                // stops the pointer.
                if(mSwing1Button.getTag() == null){

                    if(bleManager != null){

                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_SWING_ONE);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_SWING_ONE;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }else{
                    if(bleManager != null){
                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_SWING_OFF);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_SWING_OFF;
                        // curtOperateCammamd records a mode for the off command; only
                        // curtSendCammamd is used to match the reply.
                        curtOperateCammamd = bean.SEND_PLAY_SWING_ONE;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }
            }
        });

        //摇摆
        mSwing2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }

                if(!checkconnectDevice()){
                    return;
                }else if(isBluePWorking == false){
                    return;
                }

                // Same toggle as swing 1 with SEND_PLAY_SWING_TWO; a successful start reply lights
                // swing 2 and clears the other four.
                if(mSwing2Button.getTag() == null){

                    if(bleManager != null){

                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_SWING_TWO);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_SWING_TWO;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }else{
                    if(bleManager != null){
                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_SWING_OFF);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_SWING_OFF;
                        curtOperateCammamd = bean.SEND_PLAY_SWING_ONE;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }
            }
        });

        //摇摆
        mSwing3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }
                Log.i("Tag","-----------netWorkButton-------------");

                if(!checkconnectDevice()){
                    return;
                }else if(isBluePWorking == false){
                    return;
                }

                // Same toggle for swing 3; its start reply lights only swing 3.
                if(mSwing3Button.getTag() == null){

                    if(bleManager != null){

                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_SWING_THREE);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_SWING_THREE;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }else{
                    if(bleManager != null){
                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_SWING_OFF);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_SWING_OFF;
                        curtOperateCammamd = bean.SEND_PLAY_SWING_THREE;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }
            }
        });

        //摇摆
        mSwing4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }
                Log.i("Tag","-----------netWorkButton-------------");

                if(!checkconnectDevice()){
                    return;
                }else if(isBluePWorking == false){
                    return;
                }

                // Same toggle for swing 4; its start reply lights only swing 4.
                if(mSwing4Button.getTag() == null){

                    if(bleManager != null){

                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_SWING_FOUR);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_SWING_FOUR;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }else{
                    if(bleManager != null){
                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_SWING_OFF);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_SWING_OFF;
                        curtOperateCammamd = bean.SEND_PLAY_SWING_FOUR;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }
            }
        });

        //摇摆
        mSwing5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }
                Log.i("Tag","-----------netWorkButton-------------");

                if(!checkconnectDevice()){
                    return;
                }else if(isBluePWorking == false){
                    return;
                }

                // Same toggle for swing 5, whose state the configuration reply reads from byte 9
                // rather than byte 8.
                if(mSwing5Button.getTag() == null){

                    if(bleManager != null){

                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_SWING_FIVE);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_SWING_FIVE;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }else{
                    if(bleManager != null){
                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_SWING_OFF);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_SWING_OFF;
                        curtOperateCammamd = bean.SEND_PLAY_SWING_FIVE;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }
            }
        });

        //定时
        mTiming1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }
                Log.i("Tag","-----------netWorkButton-------------");

                if(!checkconnectDevice()){
                    return;
                }else if(isBluePWorking == false){
                    return;
                }

                // Timing buttons toggle like the swing buttons. A null tag sends the numbered
                // timing command, whose reply lights that one and clears the other two. Otherwise
                // SEND_PLAY_TIMING_OFF is sent, whose reply clears all three.
                if(mTiming1Button.getTag() == null){

                    if(bleManager != null){

                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_TIMING_ONE);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_TIMING_ONE;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }else{
                    if(bleManager != null){
                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_TIMING_OFF);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_TIMING_OFF;
                        curtOperateCammamd = bean.SEND_PLAY_TIMING_ONE;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }
            }
        });


        //定时
        mTiming2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }
                Log.i("Tag","-----------netWorkButton-------------");

                if(!checkconnectDevice()){
                    return;
                }else if(isBluePWorking == false){
                    return;
                }

                // Same toggle for timing 2.
                if(mTiming2Button.getTag() == null){

                    if(bleManager != null){

                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_TIMING_TWO);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_TIMING_TWO;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }else{
                    if(bleManager != null){
                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_TIMING_OFF);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_TIMING_OFF;
                        curtOperateCammamd = bean.SEND_PLAY_TIMING_TWO;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }
            }
        });

        //定时
        mTiming3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }
                Log.i("Tag","-----------netWorkButton-------------");

                if(!checkconnectDevice()){
                    return;
                }else if(isBluePWorking == false){
                    return;
                }

                // Same toggle for timing 3.
                if(mTiming3Button.getTag() == null){

                    if(bleManager != null){

                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_TIMING_THREE);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_TIMING_THREE;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }else{
                    if(bleManager != null){
                        head sendHead = new head();
                        sendHead.init();
                        sendHead.setCommandID(bean.SEND_PLAY_TIMING_OFF);
                        sendHead.setChecksum();
                        curtSendCammamd = bean.SEND_PLAY_TIMING_OFF;
                        curtOperateCammamd = bean.SEND_PLAY_TIMING_THREE;

                        LoadingDialogUtils.dismiss();
                        LoadingDialogUtils.show(MainActivity.this, false);

                        boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                        if(!isCanSend){
                            LoadingDialogUtils.dismiss();
                        }
                    }
                }
            }
        });

        //退出
        closeButton.setOnClickListener(new View.OnClickListener() {
            // Skips every environment check. When not connected it calls onTerminate, and the code
            // then goes on to the send below either way. The app then quits when the
            // SEND_PLAY_SHUT_APP reply arrives, or at once if sendMessage returns false.
            @Override
            public void onClick(View view) {
                Log.i("Tag","-----------netWorkButton-------------");

                if(!isConnected){
                    AgentApplication.getInstance().onTerminate();
                }

                if(bleManager != null){

                    head sendHead = new head();
                    sendHead.init();
                    sendHead.setCommandID(bean.SEND_PLAY_SHUT_APP);
                    sendHead.setChecksum();
                    curtSendCammamd = bean.SEND_PLAY_SHUT_APP;

                    LoadingDialogUtils.dismiss();
                    LoadingDialogUtils.show(MainActivity.this, false);

                    boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                    if(!isCanSend){
                        LoadingDialogUtils.dismiss();
                        AgentApplication.getInstance().onTerminate();
                    }
                }
            }
        });

        //连接网络
        netWorkButton.setOnClickListener(new View.OnClickListener() {
            // Toggles the connection. When connected it disconnects on the spot. Otherwise it
            // starts a 15 second scan whose results go to onDeviceSearchListener.
            @Override
            public void onClick(View view) {

                if(!checkEnovrion()){
                    return;
                }
                if(!checkLocationPermission()){
                    return;
                }

                if (bleManager == null) {
                    bleManager = BLEManager.getInstance();
                }

                // The disconnect is local and does not wait for a reply. It clears isReConnecting
                // and the 90 second deadline so a scan timeout or connect failure takes the
                // give-up path, then turns every control and both animations off.
                if(isConnected){
                    LoadingDialogUtils.dismiss();
                    bleManager.stopDiscoveryDevice();
                    bleManager.disConnectDevice();
                    isConnected = false;
                    isReConnecting = false;
                    mHandler.removeCallbacks(stopReconnectRunnable);
                    isStartReConnectCheck = false;
                    configButton(mTiming1Button, false);
                    configButton(mTiming2Button, false);
                    configButton(mTiming3Button, false);
                    configButton(mSwing1Button,false);
                    configButton(mSwing2Button, false);
                    configButton(mSwing3Button, false);
                    configButton(mSwing4Button, false);
                    configButton(mSwing5Button, false);
                    configButton(mbutton_play, false);
                    configButton(mbutton_music, false);
                    configButton(mbutton_next, false);
                    configButton(netWorkButton,false);
                    stopDanceAnimation();
                    stopSwingAnimation();
                    // Resumes phone media only if music was playing when the activity was created.
                    playMusic();
                    isBluePWorking = false;
                    return;
                }

                // The loading dialog stays up through the scan until onDeviceFound connects, the
                // scan times out or a connect callback closes it.
                LoadingDialogUtils.dismiss();
                LoadingDialogUtils.show(MainActivity.this, false);

                if (bleManager == null) {
                    bleManager = BLEManager.getInstance();
                }

                boolean isSearch = bleManager.startDiscoveryDevice(onDeviceSearchListener, 15 * 1000);
                // A false return from startDiscoveryDevice is met with a dialog asking for the
                // nearby-devices permission. Its button opens the same settings pages as
                // checkLocationPermission.
                if (!isSearch) {
                    LoadingDialogUtils.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("");
                    builder.setMessage("请进入系统应用管理打开应用Sample Rocker的附近设备(蓝牙搜索)权限！");
                    builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (isHarmonyOs()) {
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                ComponentName comp = new ComponentName("com.android.settings",
                                        "com.android.settings.applications.InstalledAppDetails");
                                intent.setComponent(comp);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            }
                        }
                    }).setCancelable(false);
                    builder.create().show();
                    return;
                }
            }
        });
    }

    //连接设备失败
    void faileConnectDevice(String msg){
        // Shared teardown after a failed first connection: logs the reason, closes the loading
        // dialog, stops scanning, drops the link and shows the network button as off. Only
        // isConnected is reset here; callers reset the other buttons, the animations and
        // isBluePWorking themselves.
        Log.i("smartBlueTooth",msg);
        LoadingDialogUtils.dismiss();
        bleManager.stopDiscoveryDevice();
        bleManager.disConnectDevice();
        configButton(netWorkButton, false);
        isConnected = false;
    }

    //重新连接设置
    void reConnectDevice(){
        // Entered from onDisConnectSuccess, and from the scan-timeout, connect-failure and
        // service-discovery-failure callbacks while isReConnecting is true, so a lost link keeps
        // restarting 15 second scans. The first call posts the 90 second deadline and shows the
        // reconnect message; later calls only restart the scan. Reconnecting ends when services
        // are found, the message callback fires, the deadline passes or a scan fails to start.
        if (bleManager == null) {
            bleManager = BLEManager.getInstance();
        }
        // On retries showMessageNotice is already true, so the reconnect message is left open
        // instead of being closed and shown again.
        if(!showMessageNotice) {
            LoadingDialogUtils.dismiss();
        }

        bleManager.stopDiscoveryDevice();
        bleManager.disConnectDevice();

        isConnected = false;

        isReConnecting = true;
        // Only the first retry posts the 90 second deadline; later retries neither extend it nor
        // add another one.
        if(isStartReConnectCheck == false){
            isStartReConnectCheck = true;
            mHandler.postDelayed(stopReconnectRunnable, 1000 * 90);
        }

        // The message dialog is built through runOnUiThread, so it is created on the UI thread
        // whichever thread calls this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configButton(netWorkButton, false);
                if(!showMessageNotice) {
                    LoadingDialogUtils.showMessage(MainActivity.this);
                }
                showMessageNotice = true;
            }
        });

        // The callback is replaced on every retry. When LoadingDialogUtils calls notice,
        // reconnecting is abandoned with a full local reset, including removal of the deadline.
        LoadingDialogUtils.setMyCallBack(new Callback() {
            @Override
            public void notice() {
                LoadingDialogUtils.dismiss();
                bleManager.stopDiscoveryDevice();
                bleManager.disConnectDevice();
                isConnected = false;
                isReConnecting = false;
                configButton(mTiming1Button, false);
                configButton(mTiming2Button, false);
                configButton(mTiming3Button, false);
                configButton(mSwing1Button,false);
                configButton(mSwing2Button, false);
                configButton(mSwing3Button, false);
                configButton(mSwing4Button, false);
                configButton(mSwing5Button, false);
                configButton(mbutton_play, false);
                configButton(mbutton_music, false);
                configButton(mbutton_next, false);
                configButton(netWorkButton,false);
                stopDanceAnimation();
                stopSwingAnimation();
                playMusic();

                showMessageNotice = false;
                isBluePWorking = false;

                mHandler.removeCallbacks(stopReconnectRunnable);
                isStartReConnectCheck = false;
            }
        });

        if(bleManager.isDiscovery()){
            bleManager.stopDiscoveryDevice();
        }

        boolean isSearch = bleManager.startDiscoveryDevice(onDeviceSearchListener, 15 * 1000);
        // Failure to start the scan ends reconnecting at once with the same reset as the deadline,
        // then points the user to the permission settings.
        if (!isSearch) {
            LoadingDialogUtils.dismiss();
            bleManager.stopDiscoveryDevice();
            bleManager.disConnectDevice();

            isConnected = false;
            isReConnecting = false;
            mHandler.removeCallbacks(stopReconnectRunnable);
            isStartReConnectCheck = false;

            configButton(mTiming1Button, false);
            configButton(mTiming2Button, false);
            configButton(mTiming3Button, false);
            configButton(mSwing1Button,false);
            configButton(mSwing2Button, false);
            configButton(mSwing3Button, false);
            configButton(mSwing4Button, false);
            configButton(mSwing5Button, false);
            configButton(mbutton_play, false);
            configButton(mbutton_music, false);
            configButton(mbutton_next, false);
            configButton(netWorkButton,false);
            stopDanceAnimation();
            stopSwingAnimation();
            playMusic();

            showMessageNotice = false;
            isBluePWorking = false;


            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("");
            builder.setMessage("请进入系统应用管理打开应用Sample Rocker的附近设备(蓝牙搜索)权限！");
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (isHarmonyOs()) {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        ComponentName comp = new ComponentName("com.android.settings",
                                "com.android.settings.applications.InstalledAppDetails");
                        intent.setComponent(comp);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                }
            }).setCancelable(false);
            builder.create().show();
            return;
        }
    }



    /**
     * The four postData methods feed an empty array through processBoothRecvMsg. No bytes are
     * copied, so its 16-byte buffer stays all zero and bytes 5 to 9 read as 0.
     */
    void postData1(){
        byte[] conttent = {};
        processBoothRecvMsg(conttent);
    }

    void postData2(){
        byte[] conttent = {};
        processBoothRecvMsg(conttent);
    }

    void postData3(){
        byte[] conttent = {};
        processBoothRecvMsg(conttent);
    }

    void postData4(){
        byte[] conttent = {};
        processBoothRecvMsg(conttent);
    }

    /**
     * Returns the byte's eight bits as text, most significant first, padded on the left with
     * zeros. The 0xFF mask stops a negative byte from widening to 32 bits: 5 gives 101, padded to
     * 00000101, and (byte) 0x81 gives 10000001.
     */
    public String byteToBin(byte n) {
        String str;
        str = Integer.toBinaryString(n & 0xFF);
        str = str.length() == 8 ? str : "00000000".substring(0, 8 - str.length()) + str;
        return str;
    }

    /**
     * Returns bit number bit, counted from the least significant, as 0 or 1. Because the text runs
     * most significant first, bit b is at index 7 - b. For 5, bit 0 reads index 7 and gives 1, and
     * bit 1 reads index 6 and gives 0. Callers compare the result with == 1, which unboxes it, so
     * only bits 0 to 7 are passed.
     */
    public Integer getBitByByte(byte n, int bit) {
        if(bit >= 8) return null;
        String str = byteToBin(n);
        return Integer.parseInt(String.valueOf(str.charAt(7 - bit)));
    }

    /**
     * Handles every message from the device. The bytes are logged as hex into SingletonStarving's
     * list, then copied into a zero-filled 16-byte buffer, and the command ID is read from bytes 6
     * and 5. A message whose ID matches the pending curtSendCammamd is a reply: its branch clears
     * the pending ID, checks byte 7 and sets controls from bytes 8 and 9. A non-matching message
     * is acted on only if it carries the pause or play music ID.
     */
    void processBoothRecvMsg(byte[] contentData){

        Log.i("smartBlueTooth","----------onReceiveMessage------------");
        // Every message, matched or not, closes the loading dialog.
        LoadingDialogUtils.dismiss();

        int dataLen = contentData.length;
        String getstr = TypeConversion.bytes20xHexString2(contentData);
        SingletonStarving.getInstance().arrayList.add(getstr);
        byte[] viewData = new byte[16];
        // Example: a 10-byte message fills indices 0 to 9 and leaves 10 to 15 at 0; a 20-byte
        // message keeps only its first 16 bytes.
        int realSize = dataLen > 16 ? 16 : dataLen;
        System.arraycopy(contentData, 0, viewData, 0, realSize);
        byte[] datacommandeIDBs = new byte[2];
        // Byte 6 goes first and byte 5 second into ClsUtils.getShort. onWriteFailure uses the same
        // order, so the IDs of sent and received frames compare alike.
        datacommandeIDBs[0] = viewData[6];
        datacommandeIDBs[1] = viewData[5];

        short cmdID = ClsUtils.getShort(datacommandeIDBs);

        // The positive test keeps 0, meaning nothing pending, from matching, so an ID at or below
        // zero is never handled as a reply.
        if (cmdID == curtSendCammamd && curtSendCammamd > 0) {
            // Configuration reply, requested right after services are found. A nonzero byte 7
            // turns everything off and marks the device not working; otherwise bit 0 of byte 8
            // says whether it works.
            if(cmdID == bean.SEND_REQUEST_DEFAULt_CONFIGS){
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                byte td_state = viewData[8];
                if(notcareByte != 0){
                    configButton(mTiming1Button, false);
                    configButton(mTiming2Button, false);
                    configButton(mTiming3Button, false);
                    configButton(mSwing1Button, false);
                    configButton(mSwing2Button, false);
                    configButton(mSwing3Button, false);
                    configButton(mSwing4Button, false);
                    configButton(mSwing5Button, false);
                    configButton(mbutton_play, false);
                    configButton(mbutton_music, false);
                    configButton(mbutton_next, false);
                    stopSwingAnimation();
                    stopDanceAnimation();
                    playMusic();

                    isBluePWorking = false;
                    return;
                }

                // Bit layout: in byte 8, bit 0 means working, bits 1 to 3 timing 1 to 3, and bits
                // 4 to 7 swing 1 to 4; in byte 9, bit 0 means swing 5 and bit 1 music. Example:
                // byte 8 = 0x11 (00010001) sets working and swing 1 and clears the timers and
                // swings 2 to 4. The pointer then swings because a swing bit was set.
                if( getBitByByte(td_state,0) == 1){
                    isBluePWorking = true;
                    // A working device sends a media pause broadcast, so the phone's own playback
                    // stops.
                    pauseMusic();
                    configButton(mbutton_play, true);
                    if(getBitByByte(td_state,1) == 1){
                        configButton(mTiming1Button, true);
                    }else{
                        configButton(mTiming1Button, false);
                    }

                    if(getBitByByte(td_state,2) == 1){
                        configButton(mTiming2Button, true);
                    }else{
                        configButton(mTiming2Button, false);
                    }

                    if(getBitByByte(td_state,3) == 1){
                        configButton(mTiming3Button, true);
                    }else{
                        configButton(mTiming3Button, false);
                    }

                    // Set by any of the five swing bits and tested once, after all of them are
                    // read, to decide whether the pointer swings.
                    boolean isOpenSwap = false;
                    if(getBitByByte(td_state,4) == 1){
                        configButton(mSwing1Button,true);
                        isOpenSwap = true;
                    }else{
                        configButton(mSwing1Button,false);
                    }

                    if(getBitByByte(td_state,5) == 1){
                        configButton(mSwing2Button, true);
                        isOpenSwap = true;
                    }else{
                        configButton(mSwing2Button, false);
                    }

                    if(getBitByByte(td_state,6) == 1){
                        configButton(mSwing3Button, true);
                        isOpenSwap = true;
                    }else{
                        configButton(mSwing3Button, false);
                    }
                    if(getBitByByte(td_state,7) == 1){
                        configButton(mSwing4Button, true);
                        isOpenSwap = true;
                    }else{
                        configButton(mSwing4Button, false);
                    }

                    byte tdBlueSate = viewData[9];

                    if(getBitByByte(tdBlueSate,0) == 1){
                        configButton(mSwing5Button, true);
                        isOpenSwap = true;
                    }else{
                        configButton(mSwing5Button, false);
                    }
                    // A set music bit starts the dance and lights the music and next buttons; a
                    // clear one stops the dance and turns both off.
                    if(getBitByByte(tdBlueSate,1) == 1){
                        startDanceAnimation();
                        configButton(mbutton_music, true);
                        configButton(mbutton_next, true);
                    }else{
                        stopDanceAnimation();
                        configButton(mbutton_music, false);
                        configButton(mbutton_next, false);
                    }

                    if(isOpenSwap == true){
                        startSwingAnimation();
                    }else{
                        stopSwingAnimation();
                    }

                }else{
                    // Working bit clear: every control turns off, both animations stop and media
                    // playing at launch resumes.
                    configButton(mTiming1Button, false);
                    configButton(mTiming2Button, false);
                    configButton(mTiming3Button, false);
                    configButton(mSwing1Button, false);
                    configButton(mSwing2Button, false);
                    configButton(mSwing3Button, false);
                    configButton(mSwing4Button, false);
                    configButton(mSwing5Button, false);
                    configButton(mbutton_play, false);
                    configButton(mbutton_music, false);
                    configButton(mbutton_next, false);
                    stopSwingAnimation();
                    stopDanceAnimation();
                    playMusic();
                    isBluePWorking = false;
                }
            }else if(cmdID == bean.SEND_PLAY_SHUT_DOWN){
                // Power reply: byte 8 equal to 1 means on, and only the power button lights, since
                // the other controls stay as they were. Any other value resets everything. Unlike
                // the configuration reply, a nonzero byte 7 leaves all state unchanged.
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                byte td_state = viewData[8];
                if(notcareByte != 0){
                    return;
                }
                if( td_state == 1){
                    isBluePWorking = true;
                    configButton(mbutton_play, true);
                }else{
                    configButton(mTiming1Button, false);
                    configButton(mTiming2Button, false);
                    configButton(mTiming3Button, false);
                    configButton(mSwing1Button, false);
                    configButton(mSwing2Button, false);
                    configButton(mSwing3Button, false);
                    configButton(mSwing4Button, false);
                    configButton(mSwing5Button, false);
                    configButton(mbutton_play, false);
                    configButton(mbutton_music, false);
                    configButton(mbutton_next, false);
                    stopSwingAnimation();
                    stopDanceAnimation();
                    playMusic();
                    isBluePWorking = false;
                }
            }
            else if(cmdID == bean.SEND_NEXT_BLUEBOOTH_MUSICE){
                // Next-track reply: no button changes whatever byte 7 holds.
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }
            }else if(cmdID == bean.SEND_PLAY_SHUT_APP){
                // Exit reply: quits without looking at byte 7.
                curtSendCammamd = 0;
                AgentApplication.getInstance().onTerminate();
            }else if(cmdID == bean.SEND_PLAY_BLUEBOOTH_MUSICE){
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                byte td_state = viewData[8];
                if(notcareByte != 0){
                    configButton(mbutton_music, false);
                    stopDanceAnimation();
                    playMusic();
                    return;
                }
                if( td_state == 1){
                    configButton(mbutton_music, true);
                    configButton(mbutton_next, true);
                    startDanceAnimation();
                    pauseMusic();
                }else{
                    configButton(mbutton_music, false);
                    configButton(mbutton_next, false);
                    stopDanceAnimation();
                    pauseMusic();
                }
            }else if(cmdID == bean.SEND_PLAY_SWING_ONE){
                // The five swing modes exclude each other, so a successful reply lights the chosen
                // button and clears the other four. startSwingAnimation does nothing if the
                // pointer already swings.
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }

                configButton(mSwing1Button, true);
                configButton(mSwing2Button, false);
                configButton(mSwing3Button, false);
                configButton(mSwing4Button, false);
                configButton(mSwing5Button, false);
                startSwingAnimation();
            }else if(cmdID == bean.SEND_PLAY_SWING_TWO){
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }

                configButton(mSwing1Button, false);
                configButton(mSwing2Button, true);
                configButton(mSwing3Button, false);
                configButton(mSwing4Button, false);
                configButton(mSwing5Button, false);
                startSwingAnimation();
            }else if(cmdID == bean.SEND_PLAY_SWING_THREE){
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }

                configButton(mSwing1Button, false);
                configButton(mSwing2Button, false);
                configButton(mSwing3Button, true);
                configButton(mSwing4Button, false);
                configButton(mSwing5Button, false);
                startSwingAnimation();
            }else if(cmdID == bean.SEND_PLAY_SWING_FOUR){
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }

                configButton(mSwing1Button, false);
                configButton(mSwing2Button, false);
                configButton(mSwing3Button, false);
                configButton(mSwing4Button, true);
                configButton(mSwing5Button, false);
                startSwingAnimation();
            }else if(cmdID == bean.SEND_PLAY_SWING_FIVE){
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }

                configButton(mSwing1Button, false);
                configButton(mSwing2Button, false);
                configButton(mSwing3Button, false);
                configButton(mSwing4Button, false);
                configButton(mSwing5Button, true);
                startSwingAnimation();
            }
            else if(cmdID == bean.SEND_PLAY_TIMING_ONE){
                // Timing replies work the same way over the three timing buttons, with no
                // animation.
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }

                configButton(mTiming1Button, true);
                configButton(mTiming2Button, false);
                configButton(mTiming3Button, false);
            }else if(cmdID == bean.SEND_PLAY_TIMING_TWO){
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }

                configButton(mTiming1Button, false);
                configButton(mTiming2Button, true);
                configButton(mTiming3Button, false);
            }
            else if(cmdID == bean.SEND_PLAY_TIMING_THREE){
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }

                configButton(mTiming1Button, false);
                configButton(mTiming2Button, false);
                configButton(mTiming3Button, true);
            }else if(cmdID == bean.SEND_PLAY_SWING_OFF){
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }

                configButton(mSwing1Button, false);
                configButton(mSwing2Button, false);
                configButton(mSwing3Button, false);
                configButton(mSwing4Button, false);
                configButton(mSwing5Button, false);
                stopSwingAnimation();
            }else if(cmdID == bean.SEND_PLAY_TIMING_OFF){
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }

                configButton(mTiming1Button, false);
                configButton(mTiming2Button, false);
                configButton(mTiming3Button, false);
            }
            else if(cmdID == bean.SEND_PLAY_TIMING_OFF){
                curtSendCammamd = 0;
                byte notcareByte = viewData[7];
                if(notcareByte != 0){
                    return;
                }

                configButton(mTiming1Button, false);
                configButton(mTiming2Button, false);
                configButton(mTiming3Button, false);
            }

            // Replies stop here, so a matched message never reaches the unsolicited handling
            // below.
            return;
        }

        // Unsolicited status from the device, or a reply that arrives after curtSendCammamd was
        // cleared or replaced. Pause with byte 8 equal to 1 keeps next lit while music goes off,
        // and play with byte 8 equal to 1 lights both and starts the dance. Neither case touches
        // the phone's media.
        if(cmdID == bean.SEND_PAUSE_BLUEBOOTH_MUSICE){
            byte td_state = viewData[8];
            if( td_state == 1){
                stopDanceAnimation();
                configButton(mbutton_music, false) ;
                configButton(mbutton_next, true) ;
            }else{
                stopDanceAnimation();
                configButton(mbutton_music, false) ;
                configButton(mbutton_next, false) ;
            }
        }else if(cmdID == bean.SEND_PLAY_BLUEBOOTH_MUSICE){
            byte td_state = viewData[8];
            if( td_state == 1){
                startDanceAnimation();
                configButton(mbutton_music, true) ;
                configButton(mbutton_next, true) ;
            }else{
                stopDanceAnimation();
                configButton(mbutton_music, false) ;
                configButton(mbutton_next, false) ;
            }
        }
    }


    //暂停
    @SuppressLint("NewApi")
    private void pauseMusic() {
        // Sends a media-button pause as two ordered broadcasts, key down then key up, both stamped
        // with eventtime. The receivers of ACTION_MEDIA_BUTTON decide whether anything pauses;
        // nothing here reads a result.
        long downTime = eventtime;
        long upTime = eventtime;
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent downKeyEvent = new KeyEvent(downTime, upTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downKeyEvent);
        sendOrderedBroadcast(downIntent, null);
        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent upKeyEvent = new KeyEvent(downTime, upTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upKeyEvent);
        sendOrderedBroadcast(upIntent, null);
    }

    /**
     * Set once in onCreate from AudioManager.isMusicActive().
     */
    private boolean originPlayMusice = false;

    //播放
    @SuppressLint("NewApi")
    private void playMusic() {
        // Without launch-time playback this returns at once; otherwise it sends a media-button
        // play as a down and up pair of ordered broadcasts, like pauseMusic.
        if(originPlayMusice == false){
            return;
        }
        long downTime = eventtime;
        long upTime = eventtime;
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent downKeyEvent = new KeyEvent(downTime, upTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downKeyEvent);
        sendOrderedBroadcast(downIntent, null);
        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent upKeyEvent = new KeyEvent(downTime, upTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upKeyEvent);
        sendOrderedBroadcast(upIntent, null);
    }

    /**
     * Created while the activity is constructed on the main thread, so its runnables run on the UI
     * thread; onDestroy clears it.
     */
    private Handler mHandler = new Handler();

    /**
     * True while the 90 second deadline is posted, so reConnectDevice posts it only once per
     * reconnect attempt.
     */
    private boolean isStartReConnectCheck = false;

    /**
     * Closes the "not connecting" notice and forgets it, so checkconnectDevice starts fresh next
     * time.
     */
    private Runnable stopNoticeRunnable = new Runnable() {
        @Override
        public void run() {
            if (noticeDialog != null) noticeDialog.dismiss();
            noticeDialog = null;
        }
    };

    /**
     * Deadline for reconnecting, posted 90 seconds after the first retry. If still not connected,
     * it stops scanning, disconnects, turns every control and both animations off, resumes
     * launch-time media and clears the reconnect flags. If a connection came in meanwhile, it does
     * nothing.
     */
    private Runnable stopReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if(isConnected == false){
                LoadingDialogUtils.dismiss();
                bleManager.stopDiscoveryDevice();
                bleManager.disConnectDevice();
                isConnected = false;
                isReConnecting = false;
                configButton(mTiming1Button, false);
                configButton(mTiming2Button, false);
                configButton(mTiming3Button, false);
                configButton(mSwing1Button,false);
                configButton(mSwing2Button, false);
                configButton(mSwing3Button, false);
                configButton(mSwing4Button, false);
                configButton(mSwing5Button, false);
                configButton(mbutton_play, false);
                configButton(mbutton_music, false);
                configButton(mbutton_next, false);
                configButton(netWorkButton,false);
                stopDanceAnimation();
                stopSwingAnimation();
                playMusic();

                showMessageNotice = false;
                isBluePWorking = false;

                isStartReConnectCheck = false;
            }
        }
    };

    /**
     * Scan callbacks shared by the first connection and reconnecting; isReConnecting decides which
     * path a timeout takes.
     */
    private OnDeviceSearchListener onDeviceSearchListener = new OnDeviceSearchListener() {
        @Override
        public void onDeviceFound(BluetoothDevice device) {
            if (bleManager == null) {
                bleManager = BLEManager.getInstance();
            }
            // The scan stops at the first device handed to this callback, so only one connection
            // attempt runs. A null device leaves the scan stopped with no connection, and nothing
            // here closes the loading dialog.
            bleManager.stopDiscoveryDevice();
            if (device != null) {
                bleManager.connectBleDevice(MainActivity.this, device, 15 * 1000, SERVICE_UUID, WRITE_UUID, READ_UUID, onBleConnectListener);
            }
        }
        @Override
        public void onDiscoveryOutTime() {
            // Nothing found within 15 seconds: while reconnecting this tries again through
            // reConnectDevice, otherwise the first connection is given up with a full reset.
            if(isReConnecting == true){
                reConnectDevice();
            }else{
                faileConnectDevice("搜索蓝牙设备超时");
                configButton(mTiming1Button, false);
                configButton(mTiming2Button, false);
                configButton(mTiming3Button, false);
                configButton(mSwing1Button,false);
                configButton(mSwing2Button, false);
                configButton(mSwing3Button, false);
                configButton(mSwing4Button, false);
                configButton(mSwing5Button, false);
                configButton(mbutton_play, false);
                configButton(mbutton_music, false);
                configButton(mbutton_next, false);
                configButton(netWorkButton,false);
                stopDanceAnimation();
                stopSwingAnimation();
                playMusic();
                isBluePWorking = false;
            }
        }
    };


    /**
     * Connection callbacks. onServiceDiscoverySucceed marks the link usable, the failure callbacks
     * retry or reset, and onReceiveMessage passes data to processBoothRecvMsg.
     */
    private OnBleConnectListener onBleConnectListener = new OnBleConnectListener() {

        @Override
        public void onConnecting(BluetoothGatt gatt, BluetoothDevice device) {
            Log.i("smartBlueTooth","----------onConnecting------------");
        }

        // The link coming up is only logged; the app counts as connected once services are
        // discovered.
        @Override
        public void onConnectSuccess(BluetoothGatt gatt, BluetoothDevice device, int status) {
            Log.i("smartBlueTooth","----------onConnectSuccess------------");
        }

        @Override
        public void onConnectFailure(BluetoothGatt gatt, BluetoothDevice device, String exception, int status) {
            // Same split as a scan timeout: retry while reconnecting, otherwise reset everything.
            if(isReConnecting == true){
                reConnectDevice();
            }else{
                faileConnectDevice("");
                configButton(mTiming1Button, false);
                configButton(mTiming2Button, false);
                configButton(mTiming3Button, false);
                configButton(mSwing1Button,false);
                configButton(mSwing2Button, false);
                configButton(mSwing3Button, false);
                configButton(mSwing4Button, false);
                configButton(mSwing5Button, false);
                configButton(mbutton_play, false);
                configButton(mbutton_music, false);
                configButton(mbutton_next, false);
                configButton(netWorkButton,false);
                stopDanceAnimation();
                stopSwingAnimation();
                playMusic();
                isBluePWorking = false;
            }
        }

        @Override
        public void onDisConnecting(BluetoothGatt gatt, BluetoothDevice device) {
            Log.i("smartBlueTooth","----------onDisConnecting------------");
        }

        @Override
        public void onDisConnectSuccess(BluetoothGatt gatt, BluetoothDevice device, int status) {
            Log.i("smartBlueTooth","----------onDisConnectSuccess------------");
            // Every disconnect reported here starts reConnectDevice, whatever isReConnecting
            // holds.
            reConnectDevice();
        }

        @Override
        public void onServiceDiscoverySucceed(BluetoothGatt gatt, BluetoothDevice device, int status) {
            Log.i("smartBlueTooth","----------onServiceDiscoverySucceed------------");

            // The reconnect flags and the 90 second deadline are cleared first. The configuration
            // request then follows so the buttons come from the device's actual state.
            isReConnecting = false;
            mHandler.removeCallbacks(stopReconnectRunnable);
            isStartReConnectCheck = false;
            isConnected = true;
            showMessageNotice = false;
            configButton(netWorkButton, true);
            LoadingDialogUtils.dismiss();

            if(bleManager != null){
                head sendHead = new head();
                sendHead.init();
                sendHead.setCommandID(bean.SEND_REQUEST_DEFAULt_CONFIGS);
                sendHead.setChecksum();
                curtSendCammamd = bean.SEND_REQUEST_DEFAULt_CONFIGS;

                LoadingDialogUtils.dismiss();
                // show goes through runOnUiThread because it builds a dialog, while the dismiss
                // above is called directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialogUtils.show(MainActivity.this, false);
                    }
                });

                boolean isCanSend = bleManager.sendMessage(sendHead.getContent(),15000);
                if(isCanSend == false){
                    LoadingDialogUtils.dismiss();
                }
            }
        }

        @Override
        public void onServiceDiscoveryFailed(BluetoothGatt gatt, BluetoothDevice device, String exception) {
            Log.i("smartBlueTooth","----------onServiceDiscoveryFailed------------");
            if(isReConnecting == true){
                reConnectDevice();
            }else{
                faileConnectDevice("");
                configButton(mTiming1Button, false);
                configButton(mTiming2Button, false);
                configButton(mTiming3Button, false);
                configButton(mSwing1Button,false);
                configButton(mSwing2Button, false);
                configButton(mSwing3Button, false);
                configButton(mSwing4Button, false);
                configButton(mSwing5Button, false);
                configButton(mbutton_play, false);
                configButton(mbutton_music, false);
                configButton(mbutton_next, false);
                configButton(netWorkButton,false);
                stopDanceAnimation();
                stopSwingAnimation();
                playMusic();
                isBluePWorking = false;
            }
        }

        @Override
        public void onReceiveMessage(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] contentData) {
            // All incoming data goes through processBoothRecvMsg.
            processBoothRecvMsg(contentData);
        }

        @Override
        public void onWriteSuccess(BluetoothGatt gatt, BluetoothDevice device, byte[] contentData) {
            Log.i("smartBlueTooth","----------onWriteSuccess------------");
        }

        @Override
        public void onWriteFailure(BluetoothGatt gatt, BluetoothDevice device, byte[] contentData, String exception) {
            Log.i("smartBlueTooth","----------onWriteFailure------------");

            // A failed write clears the pending command, so no later message counts as its reply.
            // The ID is read from the written frame at the same offsets as a received one. Only a
            // failed configuration request resets the controls, since their state was then never
            // read from the device.
            LoadingDialogUtils.dismiss();
            curtSendCammamd = 0;
            int dataLen = contentData.length;
            byte[] viewData = new byte[16];
            int realSize = dataLen > 16 ? 16 : dataLen;
            System.arraycopy(contentData, 0, viewData, 0, realSize);
            byte[] datacommandeIDBs = new byte[2];
            datacommandeIDBs[0] = viewData[6];
            datacommandeIDBs[1] = viewData[5];

            short cmdID = ClsUtils.getShort(datacommandeIDBs);
            if(cmdID == bean.SEND_REQUEST_DEFAULt_CONFIGS){
                configButton(mTiming1Button, false);
                configButton(mTiming2Button, false);
                configButton(mTiming3Button, false);
                configButton(mSwing1Button,false);
                configButton(mSwing2Button, false);
                configButton(mSwing3Button, false);
                configButton(mSwing4Button, false);
                configButton(mSwing5Button, false);
                configButton(mbutton_play, false);
                configButton(mbutton_music, false);
                configButton(mbutton_next, false);

                stopSwingAnimation();
                stopDanceAnimation();
                playMusic();

                isBluePWorking = false;
            }
        }

        @Override
        public void onReceiveError(String errorMessage) {
            Log.i("smartBlueTooth","----------onReceiveError------------");
        }

        @Override
        public void onReadRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.i("smartBlueTooth","----------onReadRssi------------");
        }

        @Override
        public void onMTUSetSuccess(String successMTU, int newMtu) {
            Log.i("smartBlueTooth","----------onMTUSetSuccess------------");
        }

        @Override
        public void onMTUSetFailure(String errorMsg) {
            Log.i("smartBlueTooth","----------onMTUSetFailure------------");
        }
    };


    /**
     * The one place that shows a control as on or off. A fresh Object tag means on and null means
     * off, and the matching drawable is applied: as the background for the Button fields and as
     * the image for the ImageView fields. The work is posted with runOnUiThread, so it may be
     * called from any thread. Called off the UI thread, the tag changes only when the posted
     * runnable runs.
     */
    private void configButton(View tempView,boolean status){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(status){
                    tempView.setTag(new Object());
                }else{
                    tempView.setTag(null);
                }
                // A view not listed below, such as gotoLogText, still gets its tag set but no
                // drawable change.
                if(tempView == mSwing1Button){
                    if(status){
                        mSwing1Button.setBackgroundResource(R.drawable.swing1_on);
                    }else{
                        mSwing1Button.setBackgroundResource(R.drawable.swing1_off);
                    }
                }else if(tempView == mSwing2Button){
                    if(status){
                        mSwing2Button.setBackgroundResource(R.drawable.swing2_on);
                    }else{
                        mSwing2Button.setBackgroundResource(R.drawable.swing2_off);
                    }
                }else if(tempView == mSwing3Button){
                    if(status){
                        mSwing3Button.setBackgroundResource(R.drawable.swing3_on);
                    }else{
                        mSwing3Button.setBackgroundResource(R.drawable.swing3_off);
                    }
                }else if(tempView == mSwing4Button){
                    if(status){
                        mSwing4Button.setBackgroundResource(R.drawable.swing4_on);
                    }else{
                        mSwing4Button.setBackgroundResource(R.drawable.swing4_off);
                    }
                }else if(tempView == mSwing5Button){
                    if(status){
                        mSwing5Button.setBackgroundResource(R.drawable.swing5_on);
                    }else{
                        mSwing5Button.setBackgroundResource(R.drawable.swing5_off);
                    }
                }else if(tempView == mTiming1Button){
                    if(status){
                        mTiming1Button.setBackgroundResource(R.drawable.timing1_on);
                    }else{
                        mTiming1Button.setBackgroundResource(R.drawable.timing1_off);
                    }
                }else if(tempView == mTiming2Button){
                    if(status){
                        mTiming2Button.setBackgroundResource(R.drawable.timing2_on);
                    }else{
                        mTiming2Button.setBackgroundResource(R.drawable.timing2_off);
                    }
                }else if(tempView == mTiming3Button){
                    if(status){
                        mTiming3Button.setBackgroundResource(R.drawable.timing3_on);
                    }else{
                        mTiming3Button.setBackgroundResource(R.drawable.timing3_off);
                    }
                }else if(tempView == mbutton_play){
                    if(status){
                        mbutton_play.setImageResource(R.drawable.playbton_on);
                    }else{
                        mbutton_play.setImageResource(R.drawable.playbton_off);
                    }
                }else if(tempView == mbutton_music){
                    if(status){
                        mbutton_music.setImageResource(R.drawable.musicbton_on);
                    }else{
                        mbutton_music.setImageResource(R.drawable.musicbton_off);
                    }
                }else if(tempView == mbutton_next){
                    if(status){
                        mbutton_next.setImageResource(R.drawable.nextbton_on);
                    }else{
                        mbutton_next.setImageResource(R.drawable.nextbton_off);
                    }
                }else if(tempView == netWorkButton){
                    if(status){
                        netWorkButton.setImageResource(R.drawable.netbton_open);
                    }else{
                        netWorkButton.setImageResource(R.drawable.netbton_on);
                    }
                }
            }
        });
    }

    /**
     * Starts the pointer swing only when isPlaySwing is false. A new SwingAnimation turns about
     * the view's centre, 4000 ms per cycle, restarting forever with linear timing. fillAfter is
     * false, so the pointer keeps no final frame. The flag turns true at once, before the posted
     * runnable runs.
     */
    void startSwingAnimation(){
        if(isPlaySwing == false){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(pointer_image != null){
                        swingAnimation = new SwingAnimation(-50,10, -110,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
                        swingAnimation.setDuration(4000);
                        swingAnimation.setRepeatMode(Animation.RESTART);
                        swingAnimation.setRepeatCount(Animation.INFINITE);
                        swingAnimation.setFillAfter(false);
                        swingAnimation.setStartOffset(0);
                        swingAnimation.setInterpolator(new LinearInterpolator());
                        pointer_image.startAnimation(swingAnimation);
                    }
                }
            });
        }

        isPlaySwing = true;
    }

    /**
     * Only when a swing was started, this cancels it and reapplies the rest rotation from
     * initPointer; the flag clears at once either way.
     */
    void stopSwingAnimation(){
        if(isPlaySwing == true){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(pointer_image != null && swingAnimation != null){
                        swingAnimation.cancel();
                        // Without initPointer the pointer would show its unrotated layout angle
                        // once the swing is cancelled.
                        initPointer();
                    }
                }
            });
        }
        isPlaySwing = false;
    }

    /**
     * The two dance animators, created together and nulled together, so a non-null downanm_down
     * means both exist.
     */
    private ObjectAnimator downanm_up;
    private ObjectAnimator downanm_down;
    /**
     * Bobs the two dance images in opposite directions: one through 0, 10 and -10 pixels, the
     * other through 0, -10 and 10, each over 1000 ms and reversing forever. A call while they run
     * does nothing.
     */
    void startDanceAnimation(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(downanm_up == null){
                    downanm_up = ObjectAnimator.ofFloat(dance_down_image, "translationY", 0, 10, -10);
                    downanm_up.setRepeatMode(ObjectAnimator.REVERSE);
                    downanm_up.setRepeatCount(ObjectAnimator.INFINITE);
                    downanm_up.setInterpolator(new LinearInterpolator());
                    downanm_up.setDuration(1000);
                    downanm_up.start();

                    downanm_down =  ObjectAnimator.ofFloat(dance_up_image, "translationY", 0, -10, 10);
                    downanm_down.setRepeatMode(ObjectAnimator.REVERSE);
                    downanm_down.setRepeatCount(ObjectAnimator.INFINITE);
                    downanm_down.setInterpolator(new LinearInterpolator());
                    downanm_down.setDuration(1000);
                    downanm_down.start();
                }
            }
        });
    }

    void stopDanceAnimation(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancels both animators and drops them so the next start builds new ones; cancel
                // leaves each image wherever the animation had moved it.
                if(downanm_down != null){
                    downanm_down.cancel();
                    downanm_up.cancel();
                    downanm_down = null;
                    downanm_up = null;
                }
            }
        });
    }



    /**
     * Turns the pointer to a fixed 10 degrees about its centre: the animation starts and ends at
     * 10, and fillAfter true holds that angle after its 100 ms run. This is the rest position
     * shown before and after swinging.
     */
    void initPointer(){
        if(pointer_image != null){

            RotateAnimation animation = new RotateAnimation(10, 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(100);
            animation.setRepeatCount(1);
            animation.setFillAfter(true);

            pointer_image.startAnimation(animation);

        }
    }

    /**
     * Consumes both the down and the up event of the Back key, so Back never reaches the activity
     * and never closes it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

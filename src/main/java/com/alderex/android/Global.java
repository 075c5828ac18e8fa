/*
 * A process-wide holder of static values that any class of the app can read or overwrite. It holds
 * session identity, the current device's JSON data, shared preferences, camera objects and the
 * in-app billing helper, next to constant keys for device settings, share permissions, camera
 * commands and analytics logging. Nothing here is synchronized, so a reader sees whatever value
 * was last stored, and reference fields without an initializer stay null until some other code
 * assigns them.
 */
package com.alderex.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.alderex.android.util.IabHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class Global {
	
	public static String email;
	public static String userid;
	public static String tokenid;
	/**
	 * Starts at 0 as an int static with no initializer.
	 */
	public static int streamingCounter;
	/**
	 * Holds one Context for the whole process; it stays null until assigned.
	 */
	public static Context appContext;

	/**
	 * String names used for analytics logging; the class itself only holds them and logs nothing.
	 */
	public static final String FirebaseLog_Param_Streaming = "Streaming_Action";
	public static final String FirebaseLog_Streaming_TryInitStreaming = "Try_Init_Streaming";
	public static final String FirebaseLog_Streaming_TryOpenRoom = "Try_Open_Room";
	public static final String FirebaseLog_Streaming_SuccessOpenRoom = "Success_Open_Room";
	public static final String FirebaseLog_Streaming_SuccessStreaming = "Success_Streaming";
	public static final String FirebaseLog_Streaming_LoopStreaming = "Loop_Streaming";
	public static final String FirebaseLog_ID_Streaming = "Streaming_Status";
	public static final String FirebaseLog_Param_Network = "Network_Type";
	public static final String FirebaseLog_ID_Network = "Network_Connection";
	public static final String FirebaseLog_Param_Purchase = "Purchase_Package";
	public static final String FirebaseLog_ID_Purchase = "Purchase_Open";

	/**
	 * Defaults to false until set.
	 */
	public static boolean waiting;
	
	final public static String cmdKeyCameraStats = "camerastats";
	

	public static String ggDriveFolderID;
	
	/**
	 * Explicitly false at class load, like every other boolean here.
	 */
	public static boolean expectExit = false;
	
	public static AppCompatActivity viewer;
	public static int type;
	public static String currentDevice;
	/**
	 * Three JSONObject references declared together; all three are null until assigned.
	 */
	public static JSONObject devices,currentDeviceData,shares;
	public static SharedPreferences sharedPref;

	/**
	 * Initialized to false explicitly, while internetStatus below gets the same false as a
	 * default.
	 */
	public static boolean internet = false;
	public static boolean internetStatus;
	/**
	 * Keys with the "pref_" prefix share one naming scheme with the device preference keys further
	 * down.
	 */
	public static final String infoKeyDeviceNeedUpdate		= "pref_need_update";
    
	public static Camera camera;
	public static CameraList cameraList;
	
	
	/**
	 * Keys marked "Local" are kept apart from the infoKey constants; "thumb" and "thumbtime" go
	 * together.
	 */
	public static final String infoLocalKeyDeviceThumb		= "thumb";
	public static final String infoLocalKeyDeviceThumbTime	= "thumbtime";
	
	public static final String GoogleSignInIdToken = "YOUR_GOOGLE_SIGN_IN_CLIENT_ID.apps.googleusercontent.com";
	

	/**
	 * Has the same value, "light", as infoKeyCameraPermissionLight, so one map holding both
	 * commands and permissions could not tell them apart.
	 */
	public static final String cmdKeyLightOnOff			= "light";
	public static final String cmdKeySwitchCamera		= "switchcamera";
	public static String checker;

	/**
	 * Permission keys for a shared camera; each constant has its own distinct value.
	 */
	public static final String infoKeyCameraPermissionOwner			= "owner";
	public static final String infoKeyCameraPermissionEnable		= "enable";
	
	public static final String infoKeyCameraPermissionAlarm			= "alarm";
	public static final String infoKeyCameraPermissionLight			= "light";
	public static final String infoKeyCameraPermissionTalk			= "talk";
	public static final String infoKeyCameraPermissionPhoto			= "photo";
	public static final String infoKeyCameraPermissionRecord		= "record";
	public static final String infoKeyCameraPermissionConfirm		= "confirm";
	public static final String infoKeyCameraPermissionShareVerify	= "verified";

    /**
     * Not final, so both the array reference and its two entries can be replaced at runtime.
     */
    public static String[] SpecDeviceList = {"MTKAC70HELLO_ARCHOS", "MTKAC80HELLO_ARCHOS"};


    public static final String infoKeyDeviceName 			= "name";
    public static final String infoKeyDeviceType 			= "type";
    public static final String infoKeyDeviceToken 			= "token";
    public static final String infoKeyShareDevicePath		= "share_device_path";
    public static final String infoKeyStorageFolderPath		= "storage_folder_path";
	public static final String infoKeyDeviceModel 			= "pref_device_model";
    public static final String infoKeyDeviceCommand 		= "pref_streaming_command";
    public static final String infoLocalKeyDeviceLastStatus = "last_status";
    public static final String infoKeyDeviceGGDriveFolderID = "drive_folder_id";
    
    /**
     * Differs from infoKeyDeviceAlarm only by the "auto_" part of its value.
     */
    public static final String infoKeyDeviceAutoAlarm		= "pref_auto_siren_alarm";
	
    public static final String infoKeyDeviceAlarm 			= "pref_siren_alarm";
    public static final String infoKeyDeviceSound 			= "pref_sound_detection";
    public static final String infoKeyDeviceMotion 			= "pref_motion_detection";
    public static final String infoKeyDeviceHomeDetection 	= "pref_home_detection";
    public static final String infoKeyDeviceSecureHome		= "pref_secure_home";
    
    public static final String infoKeyDeviceRecord 			= "pref_auto_record";
    
    public static final String infoKeyDeviceNotification 	= "pref_notification";
    public static final String infoKeyDeviceHDQuality 		= "pref_hd_quality";
    
    public static final String infoKeyDeviceFreeSpace 		= "pref_free_space";
    public static final String infoKeyDeviceStoragePlace 	= "pref_storage_place";

    public static final String infoKeyDeviceLastActive 		= "pref_last_active";
    public static final String infoKeyDeviceLastOnline 		= "pref_last_online_time";
    
    /**
     * Value keys for motion type, size and position, as opposed to the preference keys above.
     */
    public static final String valueKeyMotionType 	= "motiontype";
    public static final String valueKeyMotionSize 	= "motionsize";
    public static final String valueKeyMotionPos  	= "motionpos";
    
    /**
     * Has the same value, "alarm", as infoKeyCameraPermissionAlarm.
     */
    public static final String cmdKeyAlarmOnOff 		= "alarm";
    
    /**
     * Null until the billing setup code assigns it; every class reads the same instance.
     */
    public static IabHelper inAppHelper;
    public static ArrayList<String> prices;
    
    /**
     * The reference is final but the 16 elements are still writable.
     */
    public static final String[] PersonCategory = {
    	"Hand", "Mouth", "Selfie", "Nail",
    	"Baby", "Foot", "Ear", "Hair",
    	"Eyelash", "Smile", "Skin", "Crowd",
    	"Dude", "Standing", "Sitting", "Fun"
    };
    
	/**
	 * Kept apart from the token field below; each holds its own string.
	 */
	public static String roomToken;

	public static String token;
	public static String name;
	public static String photo_url;

    public static String imei;

}

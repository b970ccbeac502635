/*
 * Integer codes shared by the stream SDK and the app: stream selection, nmd_ link states, box
 * command and notification identifiers, and the RET_ result codes returned for those commands.
 * Each value has meaning only inside its own group, and several groups reuse the same numbers, so
 * a code must be read together with the message or field it came from. The nmd_ codes fall into
 * rough ranges: 0 to 6 are link states, 7 to 34 are queries and settings, 101 to 163 are actions,
 * 201 to 206 are change or data notices, and 301 to 302 are security data.
 */
package com.lanlefen.streamsdk.constant;

public class StreamNetConstant {
	/**
	 * Picks which stream a call refers to: 0 for the main stream and 1 for the sub stream.
	 */
	public static final int MAIN_STREAM = 0;
	public static final int SUB_STREAM = 1;

	/**
	 * Link states use 0 to 6. nmd_unknown (3) has the same value as nmd_box_ping, so the two can
	 * only be told apart by which group the caller expects.
	 */
	public static final int nmd_disable = 0;
	public static final int nmd_enable = 1;
	public static final int nmd_ssip = 2;
	public static final int nmd_unknown = 3;
	public static final int nmd_net_online = 4;
	public static final int nmd_net_connecting = 5;
	public static final int nmd_net_waitting = 6;

	/**
	 * Box commands for authentication, lock state, name, password and date use 10 to 15. They sit
	 * between the query codes 7 to 9 and the setting codes 19 to 34.
	 */
	public static final int nmd_box_auth = 10;
	public static final int nmd_box_lock = 11;
	public static final int nmd_box_unlock = 12;
	public static final int nmd_box_set_name = 13;
	public static final int nmd_box_set_passwd = 14;
	public static final int nmd_box_set_date = 15;
	
	/**
	 * Notices in the 200 range (201 to 206) are spread across several blocks of this class, so
	 * check all of them before picking a new value.
	 */
	public static final int nmd_box_settings_changed = 202;
	public static final int nmd_box_all_data = 204;

	/**
	 * Query codes 7 to 9, plus ping at 3, which lies inside the link-state range.
	 */
	public static final int nmd_box_info = 7;
	public static final int nmd_box_status = 8;
	public static final int nmd_box_settings = 9;
	public static final int nmd_box_ping = 3;
	public static final int nmd_box_status_changed = 201;

	/**
	 * Action codes run from 101 to 163 with gaps: 119, 120, 127 to 130, 132 and 134 to 160 are
	 * unused. nmd_box_get_test_status (161) is declared after 162 and 163.
	 */
	public static final int nmd_box_first_over = 101;
	public static final int nmd_box_start_record = 102;
	public static final int nmd_box_stop_record = 103;
	public static final int nmd_box_start_living = 104;
	public static final int nmd_box_stop_living = 105;
	public static final int nmd_box_snapshot = 106;
	public static final int nmd_box_disconn_wifi = 107;
	public static final int nmd_box_reboot = 108;
	public static final int nmd_box_reset_settings = 109;
	public static final int nmd_box_factory_reset = 110;
	public static final int nmd_box_upgrade = 111;
	public static final int nmd_box_format_disk = 112;
	public static final int nmd_box_start_disk_test = 113;
	public static final int nmd_box_stop_disk_test = 114;
	public static final int nmd_box_start_living_test = 115;
	public static final int nmd_box_stop_living_test = 116;
	public static final int nmd_box_format_sd = 117;
	public static final int nmd_box_upgrade_factory = 118;
	public static final int nmd_box_start_vumeter = 121;
	public static final int nmd_box_stop_vumeter = 122;
	public static final int nmd_box_indicate_device = 123;
	public static final int nmd_box_req_keyframe = 124;
	public static final int nmd_box_close_ap = 125;
	public static final int nmd_box_clear_rec_status = 126;
	public static final int nmd_box_clear_upgrade = 131;
	public static final int nmd_box_check_upgrade = 162;
	public static final int nmd_box_cancel_download = 163;
	public static final int nmd_box_get_test_status = 161;
	public static final int nmd_box_open_ap = 133;
	
	/**
	 * Setting codes 19 to 34 are split over this block, the audio/video block and the server block
	 * 23 to 27. 21, 22 and 23 to 27 sit next to each other, so a new setting code must not reuse
	 * any of them.
	 */
	public static final int nmd_box_set_first_over = 22;
	public static final int nmd_box_set_stream = 21;
	public static final int nmd_box_set_volume = 20;
	public static final int nmd_box_set_net = 19;

	public static final int nmd_box_set_audio = 29;
	public static final int nmd_box_set_video = 28;
	public static final int nmd_box_set_color = 30;
	public static final int nmd_box_set_ext = 32;
	public static final int nmd_box_set_record = 31;

	public static final int nmd_box_set_softap = 33;
	public static final int nmd_box_set_auto_rec = 34;
	public static final int nmd_box_vumeter = 205;

	public static final int nmd_box_add_server = 23;
	public static final int nmd_box_del_server = 24;
	public static final int nmd_box_set_server = 25;
	public static final int nmd_box_enable_server = 26;
	public static final int nmd_box_disable_server = 27;

	/**
	 * Security data codes: 301 to read and 302 to write.
	 */
	public static final int nmd_box_set_secu_data = 302;
	public static final int nmd_box_get_secu_info = 301;
	
	public static final int nmd_box_test_lock = 151;
	public static final int nmd_box_test_unlock = 152;
	
	public static final int nmd_box_rate_changed = 203;
	public static final int nmd_box_client_key = 206;
	/**
	 *  一、获取设置参数 
	 */
	//参数不可显示
	public static final int SETTINGS_INVISIBLE = 1;
	
	/**
	 *  二、设置盒子一级节点参数
	 */
	public static final int RET_REPEAT = 1; //加密设置重复
	/**
	 * RET_REPEAT to RET_LOWSPACE are positive (1 to 4), so a sign test alone does not mark them as
	 * failures. RET_REPEAT also has the value 1, the same as SETTINGS_INVISIBLE, which belongs to
	 * a different context.
	 */
	public static final int RET_RUNNING = 2; //正在运行
	public static final int RET_LOWSPEED = 3;
	public static final int RET_LOWSPACE = 4;
	/**
	 * 成功（0，1，5）
	 */
	public static final int RET_SUCCEED         = 0;
    /**
     * Negative box codes run from -1 to -43 with gaps at -22, -24, -25, -34, -37 and -38. They are
     * not declared in numeric order (for example -33 comes after -41, and -15 is further down).
     */
    public static final int RET_ERR_PASSWD      = -1;  //加密校验失败
    public static final int RET_ERR_OCCUPIED	= -2;  //已经被占用
    public static final int RET_ERR_DISCONNECT	= -3;  //没有连接上
    public static final int RET_ERR_DEVICE		= -4;  //设备故障
    public static final int RET_ERR_DISK    	= -5;  //SSD读写速度不够
    public static final int RET_ERR_UNCONNECT	= -6;  //SSD没有插上
    public static final int RET_ERR_KEY			= -7;  //添加秘钥取消
    /**
     * RET_ERR_CANCLE (5) and RET_ERR_AUTH (30) are positive despite the ERR prefix, so a check
     * such as ret < 0 does not catch them.
     */
    public static final int RET_ERR_CANCLE      = 5;
    public static final int RET_ERR_AUTH        = 30;
    public static final int RET_ERR_VERSION     = -8;  //版本号问题导致码流错误
    public static final int RET_ERR_BUSY		= -9;  //正在忙
    public static final int RET_ERR_PARAM		= -10;
	public static final int RET_ERR_USAGE		= -11;
	public static final int RET_ERR_TIMEOUT		= -12;
	public static final int RET_ERR_IP			= -13;
	public static final int RET_ERR_NOTFOUND	= -14;
	public static final int RET_ERR_NOSPACE		= -16; //磁盘空间不足
	public static final int RET_ERR_NEEDAUTH	= -17; //需要授权
	public static final int RET_ERR_SYSTEM		= -18;  //通用系统错误
	public static final int RET_ERR_DISKSPEED	= -19; //设备速度不够
	public static final int RET_WIFI_EMPTY		= -20;
	public static final int RET_ERR_NETWORK		= -21; //网络错误
	public static final int RET_ERR_CODEC		= -23; //编码器错误
	public static final int RET_ERR_CHANNELS_LIMITED = -29; //通道数量超过最大值
	public static final int RET_ERR_BIG_4MB_LIMITED  = -30; //推流到Facebook||Youtube的cutSize要限制在4M以内
	public static final int RET_ERR_SD_CARD = -36; //SD卡错误
	public static final int RET_ERR_RTSP_LIMITED = -41; //仅支持SubStream不能录制和串流
	public static final int RET_ERR_LOOP_TIME_UNIT_LIMITED = -33; //设置循环录制时自动添加uintMB,容量必须大于2G
    //精确错误码
	public static final int RET_ERR_FACEBOOK_LIMITED  = -31; //当前类型码流不支持Facebook
	public static final int RET_ERR_CODEC_LIMITED  = -32;  //TSD4K环出时只支持 H264
	public static final int RET_ERR_NAME_RULES  = -28; //盒子名字规则（1~16个字符）使用数字和下划线
	public static final int RET_ERR_STREAM_NAME_REPEAT  = -27; //盒子名字 流名字 不能重复
	public static final int RET_ERR_NO_PERMISSION  = -26;  //没有权限
	public static final int RET_ERR_NO_SIGNAL  = -35;  //没有信号
	public static final int RET_ERR_RTSP_NOT_SUPPORT_BIG_4MB  = -42;  //RTSP不支持最大大于4M的码流
	public static final int RET_ERR_LOCK_LIVING  = -43;  //锁定后，串流不能开启
	//ret sdcard
	public static final int RET_RET_SD_LOW_SPACE= 32;
	public static final int RET_ERR_SD_NOSPACE  = -39; //SD卡空间不足
	public static final int RET_ERR_SD_NO_PERMISSION  = -40;  //SD卡正在使用，没有权限
    
    /**
     * 盒子广播错误码
     */
    public static final int RET_ERR_FILE		= -15; //文件出现错误
    /**
     * Debug库本身错误码
     */
    public static final int RET_ERR_NET			= -1000; //网络错误
    public static final int RET_ERR_BLE			= -1001; //蓝牙错误
	public static final int RET_ERR_INIT		= -1003; //jni初始化失败
	public static final int RET_ERR_CONFIM_PASSWD = -1004; //二次确认密码错误
	public static final int RET_ERR_OFFLINE		= -1005; //盒子不在线
	public static final int RET_ERR_LOCAL		= -1006;
	/**
	 * 界面错误码
	 */
	public static final int RET_ACTIVITY_PAUSE  =-2000; //界面切换导致模组取消本次操作
	/**
	 * 内部状态码
	 */
	//连接状态
	public static final int RET_LIVING_AUTHING		= 25; // 授权
	public static final int RET_LIVING_CONNECTED	= 22; // 已连接
	public static final int RET_LIVING_CONNECTING	= 23; // 正在连接
	public static final int RET_LIVING_WAITING		= 24; // 等待连接
	public static final int RET_LIVING_NOTSET		= 29; // 未设置
	public static final int RET_LIVING_DNS			= 28; // DNS解析中
	public static final int RET_INIT				= 27; // 模组初始化



}

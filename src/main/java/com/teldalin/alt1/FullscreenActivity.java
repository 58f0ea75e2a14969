package com.teldalin.alt1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldalin.alt1.util.SystemUiHider;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static java.lang.Math.abs;

/**
 * All measuring state lives in these fields and is shared between the sound thread (measure,
 * read_period) and the main thread (handler, receivers, menus, dialogs); only sensor_plug,
 * sndThread, stop_cmd and measure_stopped are declared volatile.
 */
public class FullscreenActivity extends Activity {
	private MenuItem item_clear=null;
	private MenuItem item_clear_last_point=null;
	private MenuItem item_select_element=null;//Выбор елемента
	int custom_elements_cnt=0;//Счетчик пересохраненнных элементов, но в /res/values/arrays коичнство фиксировано
	/**
	 * Once every custom slot is used, the next new custom name overwrites the slot at this
	 * position instead of being appended.
	 */
	int custom_element_pos=0;// //указатель пересохраненного элемента, но в /res/values/arrays коичнство фиксировано
	private MenuItem item_save=null;
	/**
	 * When true, getSplineMkm passes each reading to check_last_mkm, which fixes stable readings;
	 * it defaults to true when no setting has been stored.
	 */
	private Boolean is_fixed_mode=false;
	private Boolean expert_mode=false;

	private static final boolean AUTO_HIDE = true;
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
	private static final boolean TOGGLE_ON_CLICK = true;
	private static final int HIDER_FLAGS = 6;
	private SystemUiHider mSystemUiHider;
	private CountDownTimer mtimer;
	private int mpbuf;
	private int new_mpbuf;
	private TextView DasText;
	mView myview=null;
	/**
	 * Written by MusicIntentReceiver on the main thread and read by the sound thread, which reads
	 * blocks only while it is true.
	 */
	private volatile boolean sensor_plug=false;

	Intent intent=null;
	Intent menu_intent=null;
	private int menuMain;
	private MusicIntentReceiver myReceiver;
	private int start_volume=0;//Громромкость на входе
	private int norm_volume=10; //Нормальная громкость
	private LinearLayout mlt;
	private Button mbutt;
	private Button mbutt2;
	private Button mbutt_clear;
	private int sensor_type=0;// Тип датчика
	private int audio_source_type=0;// 0-VOICE_RECOGNITION, 1-MIC, 2-VOICE_COMMUNICATION, 3-UNPROCESSED 20900, 4-UNPROCESSED
	private boolean is_settings_open=false;//Открыто окно настроек
	AudioManager mgr;

	/**
	 * Also the run flag: the Runnable's loop and the loop at the end of measure() run only while
	 * this is non-null, so clearing it in CloseMyApp or onDestroy ends the thread.
	 */
	volatile Thread sndThread;

	/**
	 * rbuffers is the ring the handler fills block by block and send_and_rcv scans from its oldest
	 * sample; it is allocated at the base size, so after a switch to the halved size only its
	 * first buffSize entries are used.
	 */
	short[] buffers, rbuffers;
	/**
	 * MBUFFERS_CNT (5) blocks of MBUFFER_LEN samples: the sound thread fills mbuffers[mb_cnt] and
	 * posts the index, so a block is written again only after the other four slots have been
	 * filled.
	 */
	short[][] mbuffers; //буфферы для потока
	int[] arch_pos;//номер архива
	double[] calib_mas;//Массив для калибровки
	double[] freqs; //отсчеты частот
	/**
	 * Parallel arrays of cnt_campls entries filled by send_and_rcv: campls[k] is the averaged half
	 * peak-to-peak amplitude and freqs[k] the frequency of the same sliding window of periods.
	 */
	double[] campls;//значения амплитуд
	/**
	 * Ring of cnt_last (200) inputs to the drift correction, written at index cma by correctT.
	 */
	double[] fmas;//Последние частоты на воздухе

	AudioRecord mRecord;
	int mbuffSize;
	CallReceiver callRecv;

	/**
	 * Because the handler writes here next, this is also the oldest sample of the ring, which is
	 * where send_and_rcv starts its scan.
	 */
	int rb_cnt=0;// номер записиьв rbuff к которой мы хотим писать данные

	int buffSize;// Размер  rbuff
	/**
	 * buffSize / MBUFFERS_CNT, e.g. 19404 / 5 = 3880 samples, about 88 ms at 44100 Hz; the _base
	 * and _xiaomi fields keep both sizes so the settings path can switch between them without
	 * going through measure() again.
	 */
	int MBUFFER_LEN; //Размер блока
	int buffSize_base;
	int buffSize_xiaomi;
	int MBUFFER_LEN_base, MBUFFER_LEN_xiaomi;

	ArrayList<String> list_elements;

	//Обработчик сообщения от потока, записыывающего данные в массив
	Handler h;

	double diag_ampl_range=0,diag_S0=1000000.,diag_dip_width=0.,diag_dip_f=1000000, diag_copy_ms=0, diag_read_ms=0, diag_block_waiting=0, diag_measure_ms=0;
	long diag_bad_sig_cnt=0, diag_setting_mode_cnt=0;

	int element_num=0;

	int DasCnt=0;
	int hight_f=0;
	double low_f=0;
	int hight_q=0;
	int low_q=0;
	int depth=0;
	int l_pos=0;
	int delta_f2=0;
	int finish_f=0;
	int calibr_f=0;
	int clean_f=0;
	private final double duration=0.4; // Продолжительность в секундах
	private final int sampleRate = 44100;
	private final int sampleRate_xiaomi = 20900;
	/**
	 * 0.4 s at 44100 Hz gives numSamples = 17640, so generatedSnd holds 35280 bytes of 16-bit PCM.
	 */
	private final int numSamples = (int) (duration * sampleRate);
	private double sample[] = new double[numSamples];
	private final double startFreqOfTone=1000;//Начальная частота
	private final double finishFreqOfTone=10000;//Конечная
	private final byte generatedSnd[] = new byte[2 * numSamples];
	double maxc=0.,minc=100000.;
	int p1=0, p2=0;
	double h_voron=0;
	/**
	 * Capacity of campls and freqs; send_and_rcv abandons the pass when p_cur reaches cnt_campls -
	 * 1.
	 */
	int cnt_campls=5000;
	int min_pos=0;
	int freqs50_cnt=0;
	int MBUFFERS_CNT = 5;
	int mb_cnt=0;
	int start_cnt=5;
	boolean start_save=false;
	/**
	 * Recomputed from the amplitude range on the first analysed pass after setting_mode clears;
	 * S0_finded keeps that value until the audio source changes.
	 */
	double S0=10000.; //Критерий площади провала
	boolean S0_finded=false;
	long bad_sig_cnt=0;//Счетчик плохого сигнала
	/**
	 * More than this many bad passes in a row raise the no-signal dialog.
	 */
	long BAD_SIG_CNT_MAX=100;
	double last_airf=0;
	double new_airf=0;
	double max_airf=0;
	int cma=0;
	int cnt_last=200; //количество измерений для поиска максимума
	double corr=0;
	double fix_air_f=0;
	double new_corrf=0;
	int corr_cnt=0;//Счетчик частоты для коррекции нуля
	/**
	 * Number of consecutive stable air readings correctT needs before it updates post_sdvig.
	 */
	int corr_cnt_max=4;
	double avgf_air=0;
	/**
	 * Accumulated drift offset that correctT adds to every frequency; headset plugging and fast
	 * calibration reset it to 0.
	 */
	double post_sdvig=0;
	int CMCNT=10;//Количество точек калибровки
	int clpos=0;
	/**
	 * -1 until measure() first checks, then 1 when recording is permitted and 0 when not;
	 * CloseMyApp stops and releases mRecord only when it is 1.
	 */
	int audio_permission=-1;
	/**
	 * 0 nothing asked, 1 request pending, 2 answer received; measure() asks only in states 0 and
	 * 2, so its repeated polling while the system dialog is open does not stack requests.
	 */
	int req_state=0;
	/**
	 * Pause handshake: the main thread sets stop_cmd, the sound thread answers by setting
	 * measure_stopped while it idles, and stop_cmd is cleared again once the recorder has been
	 * rebuilt.
	 */
	volatile boolean stop_cmd=false;
	volatile boolean measure_stopped=false;
	AudioTrack audioTrack=null;
	int tabmax=100;

	//Таблица зависимости музыкальной частоты от толщины покрытия
	int[][] mkmt_s={
			{2000 , 0},
			{2307 , 100},
			{2515 , 200},
			{2652 , 300},
			{2738 , 400},
			{2879 , 600},
			{2950 , 800},
			{3012 , 1000},
			{3045 , 1200},
			{3064 , 1400},
			{3089 , 1600},
			{3105 , 1800},
			{3115 , 2000},
			{3160 , 3000},
			{0,0}
	};

	/**
	 * mkmt_s_cnt counts the 14 real rows of mkmt_s; the trailing {0,0} row is not counted. tabcnt
	 * is the number of valid rows in stab2 and starts equal to it.
	 */
	int mkmt_s_cnt=14;
	int tabcnt=14;
	int tabstep=100;
	int tn=0;
	double last_f=0;
	double fix_f=0;
	/**
	 * -1 means nothing is fixed; check_last_mkm sets it to a stable reading, and the clear
	 * actions, calibration, a source change and headset plugging reset it.
	 */
	double fix_mkm=-1.;

	/**
	 * Only the first FXM_LEN (4) of the six slots form the stability ring used by check_last_mkm;
	 * a bad pass writes 0 into it.
	 */
	double[] fxmas={0, 0, 0, 0, 0, 0};
	int FXM_LEN=4;
	int fxpos=0;
	/**
	 * True while the current stable reading is fixed; a bad pass, a move of more than 30 Hz or an
	 * over-range reading clears it, and the next stable run then fixes a new value.
	 */
	boolean in_fixed_rayon=false;
	/**
	 * Set by the first drift correction in correctT and cleared by every headset broadcast;
	 * check_last_mkm fixes nothing until it is set.
	 */
	boolean is_big_mkm_after_start=false;
	boolean fixed_new=false;
	/**
	 * wait_100mkm and wait_air are the two fast-calibration stages; while either is true
	 * send_and_rcv feeds each frequency to calibrovka.
	 */
	boolean wait_air=false;

	/**
	 * Frequencies captured on metal and in air by fast calibration; setAir stretches the built-in
	 * table between them, and both are stored by save_tab.
	 */
	double freq_m=0;
	double freq_a=0;

	/**
	 * is_save: 0 no dump, 1 dump the raw curve on the next pass, 2 raw curve written and the
	 * detailed dump still due. cv_cnt counts calls so check_volume acts on every CV_MAX-th (18th)
	 * one.
	 */
	short is_save=0, cv_cnt=0, CV_MAX=18;
	boolean wait_100mkm=false;
	int AMPL_MAX=15000;
	/**
	 * setting_mode is true while the output level is being adjusted; sm records whether the latest
	 * volume check changed anything and last_sm the check before; check_big_ampl allows lowering
	 * the level only until the first check without clipping.
	 */
	boolean setting_mode=true, check_big_ampl=true, sm=true, last_sm=true;
	long setting_mode_cnt=0, SETTING_MODE_CNT_ERROR=100;

	/**
	 * Calibration table: stab2[i][0] frequency and stab2[i][1] thickness for the first tabcnt of
	 * tabmax (100) rows; getSplineMkm expects rising frequencies, and correctT treats the last
	 * valid row as the air reference.
	 */
	double[][] stab2;
	AlertDialog dlg;
	AlertDialog errdlg=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created in onCreate without a Looper argument, so this code runs on the main thread:
		// arg1 is the mbuffers index posted by read_period, the block is appended to the ring and
		// then the whole ring is analysed.
		h = new Handler() {
			public void handleMessage(Message msg) {
				long xt1=System.currentTimeMillis();
				int pb=msg.arg1;
				for (int i = 0; i<MBUFFER_LEN; i++)
				{
					rbuffers[rb_cnt] = mbuffers[pb][i];
					// Wraps at buffSize, so the ring always holds the newest buffSize samples,
					// e.g. the last 0.44 s at 44100 Hz.
					rb_cnt = ((rb_cnt + 1) % buffSize);
				}
				long xt2=System.currentTimeMillis();
				diag_copy_ms=xt2-xt1; //длительность копирования в циклический буфер
				// Windows of 50 periods per point, with points emitted from the 75th rising zero
				// crossing on; see send_and_rcv.
				send_and_rcv(50,75);
				// new_corrf is the corrected frequency left by correctT; when the pass returned
				// early it still holds the previous value, so the display repeats the last
				// reading.
				depth = getSplineMkm(new_corrf);
				myview.setThick(depth, (int)fix_mkm, sensor_plug, new_corrf, setting_mode, is_fixed_mode, fixed_new, element_num);
				// fixed_new is a one-shot flag from check_last_mkm, cleared right after setThick
				// has received it once.
				fixed_new=false;
				check_volume();

				long xt3=System.currentTimeMillis();
				diag_measure_ms=xt3-xt1; // длительность функции измерения
			}
		};


		//Сохраняем текущий уровеь громкости и выключаем звук
		mgr=(AudioManager)getSystemService(AUDIO_SERVICE);
		// The starting level is kept for CloseMyApp to restore; output stays muted until a sensor
		// is plugged. norm_volume is two thirds of the maximum in integer arithmetic, e.g. a
		// maximum of 15 gives 10.
		start_volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		norm_volume=2*mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/3;
		myReceiver = new MusicIntentReceiver();
		setContentView(R.layout.activity_fullscreen);
		DasText = (TextView)findViewById(R.id.fullscreen_content);
		myview=(mView)findViewById(R.id.my_view1);
		myview.SetOwner(FullscreenActivity.this);

		SharedPreferences mSettings;
		mSettings = getPreferences(MODE_PRIVATE);
		// Each stored value has a companion marker string; the value is read only when its marker
		// exists, otherwise the built-in default is used.
		String str=mSettings.getString("tabcntstr", null);
		if(str!=null){
		tabcnt=mSettings.getInt("tabcnt", mkmt_s_cnt);}
		else
		{
			//Информация о том что не произведена калибровка
			Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.do_calibrovka_message), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		String str_type=mSettings.getString("table_datatype", null);

		if((str_type==null)&&(str!=null)) {
			//Cообщаем о том что найдена калибровка в старом формате
			Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.old_calibrovka_founded_message), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		}

		str=mSettings.getString("teststr4", null);
		if(str!=null){
			//Добавлено  для совместимости со старой версией программы в которой каблицы были не плавающей точки, а целочисленные
			if(str_type!=null)freq_m=mSettings.getFloat("freq_m",mkmt_s[0][0]); else freq_m=mSettings.getInt("freq_m",mkmt_s[0][0]);} else freq_m=mkmt_s[0][0];
		str=mSettings.getString("teststr5", null);
		if(str!=null){
			if(str_type!=null)freq_a=mSettings.getFloat("freq_a",mkmt_s[mkmt_s_cnt-1][0]);else freq_a=mSettings.getInt("freq_a",mkmt_s[mkmt_s_cnt-1][0]);}else freq_a=mkmt_s[mkmt_s_cnt-1][0];

		// stab2 always has tabmax rows; rows without stored values take the built-in mkmt_s row,
		// and rows past mkmt_s_cnt stay zero.
		stab2=new double[tabmax][2];
		for(int t=0; t<tabcnt; t++){
			str=mSettings.getString("tabstr"+t, null);
			if(str!=null){
				if(str_type!=null){stab2[t][0]=mSettings.getFloat("stab2["+t+"][0]",mkmt_s[0][0]);stab2[t][1]=mSettings.getFloat("stab2["+t+"][1]",mkmt_s[0][1]);} else
				{stab2[t][0]=mSettings.getInt("stab2["+t+"][0]",mkmt_s[0][0]);stab2[t][1]=mSettings.getInt("stab2["+t+"][1]",mkmt_s[0][1]);}
			} else
			{
				if(t<mkmt_s_cnt){stab2[t][0]=mkmt_s[t][0];stab2[t][1]=mkmt_s[t][1];}
			}
		}
		// With no stored choice fixed mode is on.
		str=mSettings.getString("checkBox1", null);
		if(str!=null)
		{
			if(mSettings.getBoolean("checkBox1_checked",false))
			{
				is_fixed_mode=true;
			}
		} else
		{
			//Если таких настроечных файлов нет то по умолчанию включаем
			is_fixed_mode=true;
		}
		// The null checks cover a menu that does not exist yet; onCreateOptionsMenu applies
		// is_fixed_mode and expert_mode to the items itself.
		if(is_fixed_mode==true)
		{
			if(item_clear!=null)	{item_clear.setEnabled(true);}
		}
		else
		{
			if(item_clear!=null)	{item_clear.setEnabled(false);}
		}
		//Разберемся с экспертным режимом
		str=mSettings.getString("em_checkBox",null);

		if(str!=null) {
			if (mSettings.getBoolean("em_checkBox_checked", false)) {
				expert_mode=true;}
				else {
				expert_mode=false;
					}
		}

		//Разберемся с экспертным режимом
		if(!expert_mode)
		{
			if(item_clear_last_point!=null) { item_clear_last_point.setVisible(false);}
			if(item_save!=null) { item_save.setVisible(false);}
			if(item_select_element!=null) { item_select_element.setVisible(false);}
		}
		//Вытаскиваем поле типа датчика
		str=mSettings.getString("spinner1", null);
		if(str!=null){
			sensor_type=mSettings.getInt("sensor_type",0); } else {sensor_type=0;};


		//Вытаскиваем поле типа источника звука
		str=mSettings.getString("source_spinner", null);
		if(str!=null)
		{
			audio_source_type=mSettings.getInt("audio_source_type",0);
		} else {

			audio_source_type=0;
			 // With no stored choice, one brand and model string on API 24 or later starts with
			 // source 3, UNPROCESSED at sampleRate_xiaomi.
			 if(Build.BRAND.equals("Xiaomi") && (Build.VERSION.SDK_INT>=24)&&(android.os.Build.MODEL.contains("Redmi 4X")))
			 {// Если пользователь не имеет настроечных файлов, но использует телефон Щоомми и новый
				 // андроид, мы сразу ему включаем этот режим

				audio_source_type=3;
			 }

		}

		fmas=new double[cnt_last];
		for(int i=0; i<cnt_last; i++) fmas[i]=0;
		calib_mas=new double[CMCNT];


		// myReceiver is registered before the phone actions are added to filter below.
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(myReceiver, filter);
		// measure() returns on a missing permission or an unusable recorder and is simply called
		// again, so the thread keeps polling until sndThread is cleared.
		sndThread = new Thread(new Runnable()
		{
			public void run() {
				while (sndThread!=null) measure();//цикл, пока CloseMyApp или onDestroy не обнулят sndThread
			}
		});

		sndThread.start();
		// Вешаем ресивер для звонков
		callRecv = new CallReceiver();
		filter.addAction("android.intent.action.PHONE_STATE");
		filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
			registerReceiver(callRecv, filter);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}



	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Уничтожение без выхода (например, пересоздание): поток, рекордер, звук и ресиверы этого
	 * экземпляра освобождаются. После CloseMyApp sndThread уже null, и делать нечего.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(sndThread==null) return;
		Thread dummy = sndThread;
		sndThread = null;
		try {
			// join waits up to 300 ms for the loops to see the cleared sndThread before the
			// recorder and track are released.
			dummy.join(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(mRecord!=null) mRecord.release();
		if(audioTrack!=null) audioTrack.release();
		unregisterReceiver(myReceiver);
		unregisterReceiver(callRecv);
	}


	/**
	 * Runs on the sound thread: fills the next mbuffers slot with exactly MBUFFER_LEN samples and
	 * posts its index to the handler.
	 */
	protected void read_period() {

		int res;
		long xt1,xt2;
		xt1=System.currentTimeMillis();
		int i=0;

		// While the settings result is being applied no block is read, so the recorder can be
		// replaced.
		if (is_settings_open==true) return;
		{

		//считываем данные с рекордера
			i=0;
			// read() may return fewer samples than asked, so it is repeated with the remaining
			// count at offset i until the block is full; the two error codes checked end the call
			// with the block unsent.
			while (i!= MBUFFER_LEN) {
				{
					res = mRecord.read(mbuffers[mb_cnt], i, MBUFFER_LEN - i);
				}
				if (res == AudioRecord.ERROR_INVALID_OPERATION) {
					System.err.println("read() returned ERROR_INVALID_OPERATION");
					return;
				} else if (res == AudioRecord.ERROR_BAD_VALUE) {
					System.err.println("read() returned ERROR_BAD_VALUE");
					return;
				}
				i += res;
			}
			// The first start_cnt (5) blocks are dropped while tone and recorder settle.
			// diag_block_waiting is 1 when the previous block had not been processed yet.
			if (start_cnt == 0) {
				if (h.hasMessages(1)) diag_block_waiting = 1;
				else diag_block_waiting = 0;
				// what = 1 and arg1 = index of the filled block; the handler copies from
				// mbuffers[arg1].
				h.sendMessage(h.obtainMessage(1, mb_cnt, 0));
			} else {
				//Пропускаем первые олины из-за переходного процесса
				start_cnt--;
			}
			// The next block goes to the next slot, cycling through 0..4.
			mb_cnt = ((mb_cnt + 1) % MBUFFERS_CNT);

			xt2 = System.currentTimeMillis();
			diag_read_ms = xt2 - xt1;// Время чтения в mbuff
		}
	}

	/**
	 * Scans the whole ring once from its oldest sample. Each rising zero crossing closes a period
	 * whose length, maximum and minimum go into rings of all_p_cnt entries; from the use_p_cnt-th
	 * crossing on, every crossing emits one point with frequency = sample rate / mean period
	 * length and amplitude = half the mean peak-to-peak. The curve is then optionally inverted,
	 * tested for noise, searched for the dip after the first hump, and the dip's area-weighted
	 * frequency goes to correctT and, while calibrating, to calibrovka.
	 */
	protected void send_and_rcv(int all_p_cnt, int use_p_cnt) {
		if(is_settings_open) return;

		short mas_mx[]=new short[all_p_cnt];//максимумы периодов
		short mas_mn[]=new short[all_p_cnt];//минимумы периодов
		int mas_cnt[]=new int[all_p_cnt];//количество отсчетов в периодах
		double amp_max=0.;//максимальная амплитуда
		double amp_f=0.;//частота при максимальной амплитуде
		double sm1=0.;
		long sm2=0, sm3=0;
		int p_cur=0;//количество точек спектра
		int p_pos=0;//текущий период в кольцевых массивах
		boolean sums_ready=false;
		// lst_skip drops by one per crossing; with use_p_cnt = 75 the first point comes at the
		// 75th crossing, when the 50-entry rings are already full, and every later crossing emits
		// a point too.
		int lst_skip=use_p_cnt;
		// maxc and minc collect the extremes of campls for this pass; later steps overwrite them
		// with the 70 % and 30 % levels.
		maxc=0.;
		minc=100000.;

		for (int n = 0; n< buffSize; n++){
			short a=rbuffers[rb_cnt];
			// b is read at the advanced index, so a complete pass of buffSize steps leaves rb_cnt
			// where it started, at the handler's next write position.
			short b=rbuffers[rb_cnt=(rb_cnt+1)%buffSize];


			if ((a<0)&&(b>=0))
			{//если переход через 0 а графику
				//значения завершенного периода
				long last_mx=mas_mx[p_pos];
				long last_mn=mas_mn[p_pos];
				double last_cnt=mas_cnt[p_pos];
				// The slot about to be reused holds the oldest period, which leaves the sliding
				// window.
				p_pos=(p_pos+1)%all_p_cnt;
				//значения вытесняемого периода
				long old_mx=mas_mx[p_pos];
				long old_mn=mas_mn[p_pos];
				double old_cnt=mas_cnt[p_pos];
				mas_mx[p_pos]=0;
				mas_mn[p_pos]=0;
				mas_cnt[p_pos]=0;

				if(lst_skip!=0)lst_skip--;
				if(lst_skip==0)
				{
					// The first emitted point sums every slot once; after that the sliding update
					// keeps the sums in step without looping over all_p_cnt slots again.
					if(!sums_ready){
						sm1=0; sm2=0; sm3=0;
						for(int z=0; z<all_p_cnt; z++)
						{
							sm1+=mas_cnt[z];
							sm2+=mas_mx[z];
							sm3+=mas_mn[z];
						}
						sums_ready=true;
					}else{//скользящие суммы: убираем вытесненный период и добавляем завершенный
						sm1=sm1-old_cnt+last_cnt;
						sm2=sm2-old_mx+last_mx;
						sm3=sm3-old_mn+last_mn;
					}

					// sm2 and sm3 are long, so their means are truncated integer divisions; sm1 is
					// double and keeps fractions of a sample.
					double cnt=sm1/all_p_cnt;
					double sm2f=sm2/all_p_cnt;
					double sm3f=sm3/all_p_cnt;
					double amp=(sm2f-sm3f)/2.;
					// A mean length below one sample is replaced by sampleRate, which maps to 1 Hz
					// at 44100 instead of dividing by a value near zero.
					if(cnt<1) {cnt=sampleRate;}

					//Переносим амплитуды в спектр
					double fr2;
					// Sources 2 and 3 record at sampleRate_xiaomi, so the same period length means
					// a lower frequency: 10 samples give 4410 Hz at 44100 but 2090 Hz at 20900.
					if(audio_source_type == 2 || audio_source_type == 3) {
						fr2 = sampleRate_xiaomi / cnt;
					}else{
						fr2 = sampleRate / cnt;
					}
					//Создаем массивы отсчетов
					campls[p_cur]=amp;
					if(minc>campls[p_cur]) minc=campls[p_cur];
					if(maxc<campls[p_cur]) maxc=campls[p_cur];
					freqs[p_cur]=fr2;
					p_cur++;

					// Leaving here ends the pass with no measurement, so every result field keeps
					// its previous value.
					if(p_cur>=(cnt_campls-1)) return; //чтобы не переполнялся
					if(amp_max<amp) {amp_max=amp; amp_f=fr2;}
				}

			}

			// Each slot restarts at 0, so the stored maximum is at least 0 and the minimum at most
			// 0.
			if(b>mas_mx[p_pos]){mas_mx[p_pos]=b;}
			if(b<mas_mn[p_pos]){mas_mn[p_pos]=b;}
			mas_cnt[p_pos]++;
			}

		{//Запись истории в файл
			// Dumps the raw curve as amplitude,frequency lines; is_save then moves to 2 so the
			// detailed dump at the end of the pass overwrites the same file once.
			if(is_save==1) {
				File f = new File("/sdcard/Download/", "mas.txt");
				boolean created=true;
				{//Создание файла записи
					try {
						f.createNewFile();
					} catch (Exception e) {
						created=false;
					}
					if(created)
					{//запись целого файла
						try {
							FileWriter w = new FileWriter(f);
							for (int j = 0; j < p_cur; j++) {
								w.write((int) campls[j] + "," + (int) freqs[j] + ",\n");
								w.flush();
							}
							w.write("\n\n\n");
							w.flush();
							w.close();
						} catch (Throwable e) {
							try {
								Toast.makeText(getApplicationContext(), "Exception: " + e.toString(), Toast.LENGTH_LONG).show();
							} catch (Exception e1) {
							}


						}

					}
				}
				is_save=2;
			}
		}
		boolean inversion_exists=false;
		double cinv=maxc-(maxc-minc)/10;
		// sensor_type 0 decides from the curve, 1 never inverts and 2 always inverts.
		if(sensor_type==0){
			// Walks to the first run above cinv (the top tenth of the range) entered after at
			// least one point below it, and inverts when the frequency where that run ends is
			// higher than where it began. Inside this loop h is a local index, not the handler
			// field.
			for(int g=0,h=0,it=-1; g<p_cur;g++){
				if((it==-1)&&(campls[g]<cinv))it=0;
				if(it==0){
					if(campls[g]>cinv) {it=1; h=g;}
				}
				else if(it==1) {
					if(campls[g]<cinv)//точки заново ниже верхней границы
					{
						if(freqs[g]>freqs[h]) inversion_exists=true;
						break;
					}
				}
			}
		}
		else if(sensor_type==1)
		{

		}
		else if(sensor_type==2)
		{
			inversion_exists=true;
		}
		//Если нужно запустить переворот
		if(inversion_exists)
		{  //Инвертируем зеркально относительно (maxc+minc)/2;
			// Mirroring about the midpoint keeps the extremes: maxc 100 and minc 20 give midle 60,
			// a point at 90 becomes 30, and the new maxc and minc are again 100 and 20.
			double midle=(maxc+minc)/2.;
			for(int i=0; i<p_cur; i++)
			{
				campls[i]=2.*midle-campls[i];
			}
			double mx=2.*midle-minc;
			double mn=2*midle-maxc;
			maxc=mx;
			minc=mn;
		}
		// S0 is set once per run, on the first pass after setting_mode clears: a range of 400
		// gives 1200, or 2000 when the curve was inverted.
		if(!S0_finded&&!setting_mode)
		{

			//S0 - параметр отвечающий за критерий зашумленности, если максимум-минимум превышает S0, показание частоты считается достоверным
			if(inversion_exists)S0=Math.abs(maxc-minc)*5;//при перевернутых амплитудах берем 5*Амплитуду
			else S0=Math.abs(maxc-minc)*3;  //иначе берем 3*Амплитуду

			S0_finded=true;
			diag_S0=S0;

		}
		diag_ampl_range=maxc-minc;

		//Шум проверяем по тому что в центре много выбросов считаем шумом
		double midmx=maxc-(maxc-minc)/20.;
		double midmn=minc+(maxc-minc)/20.;
		int cnt_up=0, cnt_dn=0, up=0, dn=0;
		for(int i=0; i<p_cur; i++)
		{
			if(campls[i]>midmx){if(up==0){ cnt_up++; up=1;}}
			else if(campls[i]<midmn){up=0;}
			if(campls[i]<midmn){if(dn==0){ cnt_dn++; dn=1;}}
			else if(campls[i]>midmx){dn=0;}
		}

		boolean is_bad=false;

		if(cnt_up<2)
		{//мало верхних выбросов - нет сигнала
			is_bad=true;
		}
		if(cnt_dn<2)
		{//мало нижних выбросов - нет сигнала
			is_bad=true;
		}

		// This check runs before the current pass is counted; errdlg stays non-null while the
		// dialog is open, so only one is shown, and the counter restarts either way.
		if(bad_sig_cnt>BAD_SIG_CNT_MAX)
		{//Информируем о плохом сигнале
			bad_sig_cnt=0;
			if(errdlg==null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.no_signal_dlg_label)) // заголовок
						.setMessage(getString(R.string.no_signal_dlg_press_volume_label)) // сообщение
						.setIcon(R.drawable.ic_launcher)
						.setCancelable(true)
						.setNegativeButton(getString(R.string.dlg_close_label),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										errdlg=null;
									}
								});

			errdlg=builder.create();
			errdlg.show();
				}
		}


		if ((is_bad==true))
		{
			bad_sig_cnt++;
			diag_bad_sig_cnt=bad_sig_cnt;
			// A zero in fxmas breaks the run of close readings check_last_mkm needs, so after a
			// bad pass a new stable run is required before the next fix.
			fxmas[fxpos]=0;
			fxpos=(fxpos+1)%FXM_LEN;
			in_fixed_rayon=false;
			return;
		}

		bad_sig_cnt=0;
		diag_bad_sig_cnt=0;

		h_voron=(0.0144*(maxc-minc));
		if(h_voron<3)h_voron=3;
		// From here maxc and minc are the 70 % and 30 % levels of the range: extremes 20 and 120
		// give 90 and 50.
		double max_l=maxc, min_l=minc;
		max_l=minc+(maxc-minc)*0.7;
		min_l=minc+(maxc-minc)*0.3;
		maxc=max_l;
		minc=min_l;

		//Проверка на наличие в масиве значений больше верхней границы и меньше нижней (в противном случае кранты)
		if(maxc<minc) return;

		//Поиск минимумов
		p2=0;
		int p_start=0, t1=0,  t2=0;
		double f=1000000;
		double S=0;
		int line1=0;
		int line2=0;
		int line3=0;
		// Dip search: line2 marks being inside the first run above the 70 % level and line1 its
		// end, with p_start on the last point above it; line3 marks reaching the 30 % level
		// afterwards, and from then on the lowest point is tracked in l_pos until the curve rises
		// above 70 % again at p2, or the curve ends. If 30 % is never reached, l_pos keeps its
		// value from an earlier pass.
		for(int i=0; i<p_cur; i++)
		{
			if(line1==0) {
				if(line2==0){
					if((maxc<campls[i]))
				{p_start=i; line2=1;}
				}

				else if ((maxc>campls[i])) //Завершение первого кабана
				{
					if(i>0)
					{
						p_start=i-1;
					}
					line1=1;
				}
			}

			else{
				if(line3==0)
				{
					if (minc>campls[i]) //маленькая петля после завершения первого кабана
					{
						line3=1;

					}
					// Before the dip has started, a new rise above 70 % moves p_start to the point
					// just before it.
					if ((maxc<campls[i]))
					{
						if(i>0)
						{
							p_start=i-1;
						}
					}
				}
				else {//После возвращения высоты
					if( f>campls[i]){f=campls[i]; l_pos=i;} //нашли минимум
					p2=i;
					if ((maxc<campls[i])) {break;}

				}

			}
		}


		t1=p_start;
		t2=p2;
		S=0;
		//определение уровня, при котором площадь провала равна S0
		double por=campls[p2];
		double por2=campls[l_pos];
		double por0=(por+por2)/2;
		double sp=(por-por2)/4;
		int por_cnt=0; //счетчик циклов определения уровня
		do
		{
			S=0;
			// Both sweeps stop at the first point at or above por0, so S, t1 and t2 cover only the
			// connected part of the dip around l_pos.
			for(int i=l_pos;(i>=p_start)&&(campls[i]<por0);i--)//область левее минимума
			{
				S+=(por0-campls[i]); t1=i;
			}
			for(int i=l_pos+1;(i<=p2)&&(campls[i]<por0);i++)//Область правее минимума
			{
				S+=(por0-campls[i]); t2=i;
			}
			// The break comes before the level is moved, so S, t1 and t2 belong to the final por0
			// used below.
			if(sp<0.010)break;//шаг достаточно мал
			if(S>S0){por0-=sp;
			 		}
			else if(S<S0){por0+=sp;}
			por_cnt++;
			if(por_cnt>1000)break;
			sp=sp/2;

		}while(true);

		diag_dip_width=t2-t1;

		//Частота - среднее по площади провала
		double Sf=0;
		// Area-weighted mean frequency: depths 2 and 1 at 3000 and 3030 Hz give (6000 + 3030) / 3
		// = 3010 Hz.
		for(int i=t1; i<=t2; i++)
		{
			Sf+=(por0-campls[i])*freqs[i];
		}

		f=Sf/S;
		diag_dip_f=f;
		// correctT leaves its result in new_corrf, which the handler converts; the return value is
		// not used here.
		correctT(f);

		// hight_q, the largest point amplitude of this pass, is what check_volume compares with
		// AMPL_MAX; low_f keeps this uncorrected dip frequency, which the calibration steps
		// record.
		hight_q=(int)amp_max;
		low_q=0;
		hight_f=(int)amp_f;
		low_f=f;
		min_pos=l_pos;
		freqs50_cnt=p_cur;
		new_mpbuf=mpbuf;
		// low_f was set just above, so calibrovka and setMetall/setAir see this pass's frequency.
		if(wait_100mkm||wait_air) calibrovka(f);// записываем новую таблицу

		// Writes the dip summary, the whole curve and the t1..t2 slice, overwriting the raw dump,
		// then clears is_save.
		if(is_save>0)
			{
				File f2 = new File("/sdcard/Download/", "mas.txt");
				try {
					//Создание файла записи
					f2.createNewFile();
					//запись целого файла
					try (FileWriter w = new FileWriter(f2)) {
						w.write("\np:"+min_pos+"/"+freqs50_cnt+"\nmpbuf:"+new_mpbuf+"\n\np1:"+p_start+"\np2:"+p2+"\nt1:"+t1+"\nt2:"+t2+"\nf:"+f+"\nS:"+S+"\npor:"+por0);
						w.flush();
					if(inversion_exists) w.write(" алт 1.1 перевернули амплитуды,\n");
					else w.write(" алт 1 ,\n");
					w.flush();
						for (int i = 0; i < p_cur; i++) {
							w.write((int) campls[i] + "," + (int) freqs[i] + ",\n");
							w.flush();
						}
						w.write("\n\n\n");
						w.flush();
						for (int g = t1; g <= t2; g++) {
							w.write((int) campls[g] + "," + (int) freqs[g] + ",\n");
							w.flush();
						}
						w.close();
					} catch (Throwable e) {
						Toast.makeText(getApplicationContext(), "Exception: " + e.toString(), Toast.LENGTH_LONG).show();

					}
				} catch (Exception e) {

				}
				is_save=0;
			}

		}

	//Предназначение - вычисление помехи при постепенном увеличении частоты в воздухе
	double correctT(double new_airf){
		//Масив последних частот на воздухе
		//записываем в массив последних частот последнее значение
		if(!setting_mode) {
			// The parameter shadows the field new_airf. Outside setting_mode each frequency enters
			// fmas, and max_airf becomes the largest entry whose ring successor lies within 20 Hz
			// of it, so isolated jumps do not count.
			fmas[cma] = new_airf;
			cma = (cma + 1) % cnt_last;
			max_airf = 0;
			for (int i = 0; i < cnt_last; i++) {
				if (((fmas[i] > max_airf) && (fmas[(i + 1) % cnt_last] - fmas[i] < 20) && (fmas[(i + 1) % cnt_last] - fmas[i] > -20)))
					max_airf = fmas[i];
			}
		}
		last_airf=this.new_airf; //предыдущее значение
		this.new_airf=new_airf;
		// A reading counts towards correction when it lies within 500 Hz of the air row of stab2,
		// within 20 Hz of the previous reading, and the previous reading is no more than 50 Hz
		// below max_airf; any other reading restarts the count.
		if((abs(stab2[tabcnt-1][0]-new_airf)<500)&&(abs(new_airf-last_airf)<20)&&((max_airf-last_airf)<50))
		{
			corr_cnt++;
			avgf_air+=new_airf;
		}
		else{
			corr_cnt=0;
			avgf_air=0;
		}
		if((corr_cnt>=corr_cnt_max))
		{
			is_big_mkm_after_start=true;
			// After corr_cnt_max (4) such readings post_sdvig moves a fifth of the remaining gap:
			// air row 3115, average 3090 and post_sdvig 0 give corr 25 and post_sdvig 5; the same
			// average next time gives corr 20 and 9, approaching 25.
			corr=stab2[tabcnt-1][0]-(avgf_air/corr_cnt_max+post_sdvig);
			avgf_air=0;
			corr_cnt=0;
			// low_f still holds the previous pass's frequency, since send_and_rcv sets it only
			// after this call. Below, post_sdvig is scaled by low_f / fix_air_f, so with
			// post_sdvig 10 and a ratio 2600 / 3100 about 8.4 Hz is added.
			fix_air_f=low_f;

			if(corr >0)
				post_sdvig+=abs(corr/5.);
			else if(corr<0)
				post_sdvig-=abs(corr/5.);
		}

		//для получения целевой частоты применяется коррекция
		if(fix_air_f>0)
			new_corrf=new_airf+post_sdvig*(low_f/fix_air_f);
		else
			new_corrf=new_airf+post_sdvig;
		return new_corrf;
	}

	/**
	 * Resets the stability ring and the range seen, so clMax afterwards is the highest frequency
	 * since this fast calibration began.
	 */
	void clear_calib_mas()
	{
		for(int i=0; i<CMCNT; i++) calib_mas[i]=0;
		clMax=0;
		clMin=1000000.;
	}
	double clMax, clMin;
	/**
	 * Fast-calibration step, called once per measured frequency while a stage waits. A value
	 * counts only when the last CMCNT (10) values all lie within 20 Hz of the newest. The metal
	 * stage then needs it more than 300 Hz below clMax, the highest frequency seen since
	 * clear_calib_mas; the air stage needs it back within 50 Hz of that maximum.
	 */
	void calibrovka(double f)
	{
		if(!sensor_plug) return;//Если нет датчика

		if(setting_mode)return;
		if(f>clMax) clMax=f;
		if(f<clMin) clMin=f;

		// вначале записываем в массив новоое значение
		calib_mas[clpos]=f;
		clpos=(clpos+1)%CMCNT;

		// After the increment clpos points at the oldest entry, so i = 0..8 visits the nine older
		// values and the newest is compared with each.
		for(int i=0; i<(CMCNT-1); i++)
		{
			if(abs(f-calib_mas[(clpos+i)%CMCNT])>20) return;
		}
		//Если пробежался весь массив и все окей - значение стабильно
		if((wait_100mkm)&&(abs(f-clMax)>300))
		{
			wait_100mkm=false;
			// setMetall records low_f, equal to f here, and opens the air dialog, which sets
			// wait_air; the else branch is not reached in this same call.
			setMetall();
			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
// Либо же просто вибрация
			if (Build.VERSION.SDK_INT >= 26) {
				v.vibrate(VibrationEffect.createOneShot(50,VibrationEffect.DEFAULT_AMPLITUDE));} else {
				v.vibrate(50);}

		}
		else if((wait_air)&&(abs(f-clMax)<50))
		{
			wait_air=false;
			dlg.dismiss();
			setAir();
			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
// Либо же просто вибрация
			if (Build.VERSION.SDK_INT >= 26) {
				v.vibrate(VibrationEffect.createOneShot(50,VibrationEffect.DEFAULT_AMPLITUDE));} else {
				v.vibrate(50);}
		}

	}


	/**
	 * Only marks the answer as received; measure() rechecks the permission itself and asks again
	 * while it is still missing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				req_state=2;
				return;
			}
		}
	}

	/**
	 * Body of the sound thread: checks the permission, sizes the buffers, opens the recorder for
	 * the chosen source, starts the looping sweep and the recording, then reads blocks until
	 * sndThread is cleared. Any failure returns early and the thread's outer loop calls it again.
	 */
	protected void measure() {
		// только если разрешено. лучше тут именно еще раз проверить
		if (PermissionChecker.checkCallingOrSelfPermission(this,
				Manifest.permission.RECORD_AUDIO)

				== PackageManager.PERMISSION_GRANTED) {
			audio_permission=1;
			myview.SetAudioPermission(true);
			//продолжаем работу

		}
		else {audio_permission=0;
			if( req_state==0||req_state==2) {ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},1);
			req_state=1;}
			myview.SetAudioPermission(false);
			return;
		}

		// The minimum is queried for sampleRate whatever the source.
		int bufferSize = mbuffSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (bufferSize == AudioRecord.ERROR) {
			System.err.println("getMinBufferSize returned ERROR");
			return;
		} else if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
			System.err.println("getMinBufferSize returned ERROR_BAD_VALUE");
			return;
		}

		// The ring is 19404 samples (0.44 s at 44100 Hz) unless twice the platform minimum is
		// larger; each block is a fifth of it.
		buffSize = 19404;
		if (buffSize < (bufferSize * 2)) {
			buffSize = (bufferSize * 2);
		}
		buffers = new short[buffSize];
		rbuffers = new short[buffSize];
		MBUFFER_LEN = (buffSize / MBUFFERS_CNT);

		mbuffers = new short[MBUFFERS_CNT][MBUFFER_LEN];

		campls = new double[cnt_campls];
		freqs = new double[cnt_campls];

		 buffSize_base=buffSize;
		 MBUFFER_LEN_base=MBUFFER_LEN;
		 // Sources 2 and 3 get half the samples per ring and block, which at 20900 Hz spans about
		 // the same time: 9702 samples are 0.46 s.
		 buffSize_xiaomi=buffSize/2;
		 MBUFFER_LEN_xiaomi=MBUFFER_LEN/2;
		 if(audio_source_type == 2 || audio_source_type == 3)
		 {
			 buffSize=buffSize_xiaomi;
			 MBUFFER_LEN=MBUFFER_LEN_xiaomi;
		 }


		if(audio_source_type==0){
		// The last argument is a size in bytes, buffSize 16-bit samples.
		mRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
				sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (buffSize * 2));}
		else if(audio_source_type==1)
		{
			mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (buffSize * 2));}
		else if(audio_source_type==2)
		{
			mRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
					sampleRate_xiaomi, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (buffSize * 2));
		}
// Это для ксоиоми
		 else if(audio_source_type==3)
		 {
			 mRecord = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED,
					 sampleRate_xiaomi, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (buffSize * 2));
		 }
     //Это как выборер альтернативы
		else if(audio_source_type==4)
		 {
			 mRecord = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED,
					 sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (buffSize * 2));
		 }
		// An unusable recorder is released here and the thread loop enters measure() again.
		if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			System.err.println("getState() != STATE_INITIALIZED");
			mRecord.release();
			return;
		} ;



		// The static track holds the whole sweep and loops between frame 0 and generatedSnd.length
		// / 4 = 8820 frames, which is numSamples / 2, the end of the first half; -1 repeats it
		// indefinitely.
		genTone();
		audioTrack= new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
						generatedSnd.length, AudioTrack.MODE_STATIC);
		audioTrack.write(generatedSnd, 0, generatedSnd.length);
		audioTrack.setLoopPoints(0, generatedSnd.length/4, -1);
		audioTrack.play();
		mRecord.startRecording();
		// Spins without sleeping. While stop_cmd is set it only reports measure_stopped, so
		// settings or shutdown can reconfigure the recorder. It ends once sndThread is cleared.
		while (sndThread!=null) {      //zablokirovat"while" choby ne bilo peregruzki potoka ili sdelat' s zaderjkoy
			if(stop_cmd) {measure_stopped=true; continue;}
			measure_stopped=false;
			if(sensor_plug)read_period();
		}
	}

	/**
	 * Same polling loop as the end of measure(), without the recorder setup and without a test on
	 * sndThread.
	 */
	protected void measure2()
	{
		while (true) {
			if(stop_cmd) {measure_stopped=true; continue;}
			measure_stopped=false;
			if(sensor_plug)read_period();
		}

	}

	 /**
	  * Shuts down from the main thread: asks the sound thread to pause, sleeps 300 ms and then
	  * polls measure_stopped at most 10000 times, clears sndThread so its loops end, stops the
	  * recorder when permission had been granted, unregisters callRecv, restores the starting
	  * volume and ends the process with System.exit.
	  */
	 protected  void CloseMyApp() {
		stop_cmd=true;
// ждем  этот флажок, но ждем недолго
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long xt=10000;
		while(measure_stopped==false) {
			xt--;
			if(xt==0) break;
		};
		if(sndThread!=null)
		{
			Thread dummy = sndThread;
			sndThread = null;
			dummy.interrupt();
		}
		if(audio_permission==1) {
			mRecord.stop();
			mRecord.release();
		}
		unregisterReceiver(callRecv);
		mgr.setStreamVolume(AudioManager.STREAM_MUSIC, start_volume, 0);
		 moveTaskToBack(true);
		//Закрыть текущее активити
		finish();
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the app; returning false leaves the other keys, such as volume, to
		// the system.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CloseMyApp();
		}
		return false;
	}


	/**
	 * Builds a sweep whose frequency rises linearly from 1000 Hz towards 10000 Hz over numSamples
	 * by adding each sample's phase step to alpha, which keeps the phase continuous; at i = 8820
	 * the step corresponds to 5500 Hz.
	 */
	void genTone(){
		double alpha=0;

			for (int i = 0; i < numSamples; ++i) {
				double frequencyQT=startFreqOfTone+i*(finishFreqOfTone-startFreqOfTone)/numSamples; //текущая частота полуволны
				//не точное переливание, все равно надо через трапецию
				alpha=alpha+frequencyQT*2*Math.PI/sampleRate;
				sample[i] = Math.sin(alpha) ;
			}

		//Вторая половина - зеркальное отражение первой
		int j=numSamples/2;

		// The upper half mirrors the lower half backwards: sample[8820] = sample[8819],
		// sample[8821] = sample[8818], down to sample[17638] = sample[1]; the last index keeps its
		// sweep value.
		for (int i = 0; i < j-1; i++)
		{	sample[j+i]=sample[j-i-1];}

// convert to 16 bit pcm sound array
				// assumes the sample buffer is normalised.
				int idx = 0;
				// Values lie in -1..1, so scaling by 32767 stays within a short.
				for (final double dVal : sample) {
					// scale to maximum amplitude
					final short val = (short) ((dVal * 32767));
					// in 16 bit wav PCM, first byte is the low order byte
					generatedSnd[idx++] = (byte) (val & 0x00ff);
					generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
				}

	}
	/**
	 * Maps a frequency to thickness with a cubic Hermite segment on the stab2 interval holding it;
	 * each knot's tangent averages the slopes on both sides, so neighbouring segments meet with
	 * equal slope. Built-in table example: f = 2411 lies between 2307 (100) and 2515 (200); that
	 * interval's slope 0.4808 and its neighbours 0.3257 and 0.7299 give tangents 0.4033 and
	 * 0.6053, and the value 144.75 is truncated to 144.
	 */
	int getSplineMkm(double f)
	{
		int i=0;
	double b1_f, b2_f, t, l;
	int rez=0;

	// i ends at the first row whose frequency is not below f, or at tabcnt when f is above the
	// whole table.
	while(f>stab2[i][0]){i++; if(i==tabcnt){break;}}//Выбрали интервал
		// At or below the first row's frequency the first row's thickness is returned without
		// interpolation.
		if(i==0) {
			if(is_fixed_mode)check_last_mkm(f,0); else if(!setting_mode){last_f=f; fix_f=f;fix_mkm=-1.;}
			return (int)stab2[i][1];
		}
		// Beyond the last row the last interval's slope is used; this needs tabcnt of at least 2.
		if(i==tabcnt) b1_f=(stab2[i-1][1]-stab2[i-2][1])/(stab2[i-1][0]-stab2[i-2][0]);
		else b1_f=(stab2[i][1]-stab2[i-1][1])/(stab2[i][0]-stab2[i-1][0]);
		if(i<tabcnt-1) b2_f=(stab2[i+1][1]-stab2[i][1])/(stab2[i+1][0]-stab2[i][0]);
		else b2_f=b1_f;
		if(i>=2)t=(b1_f+(stab2[i-1][1]-stab2[i-2][1])/(stab2[(i-1)][0]-stab2[(i-2)][0]))/(2);
		else t=b1_f;

		l=(b1_f+b2_f)/2;

	//Кубический сплайн Эрмита на интервале [i-1, i]
		if(i==tabcnt) i--; // за последней строкой - продолжение последнего отрезка, t и l равны его наклону
	double x0=stab2[i-1][0];
	double dh=stab2[i][0]-x0;
	double dx=f-x0;
	rez=(int)(stab2[i-1][1]+t*dx+(3*(stab2[i][1]-stab2[i-1][1])/(dh*dh)-t*2/dh-l/dh)*dx*dx+(2*(stab2[i-1][1]-stab2[i][1])/(dh*(dh*dh))+t/(dh*dh)+l/(dh*dh))*dx*dx*dx);
		// In fixed mode check_last_mkm updates fix_mkm and the fixing flags; its return value is
		// not used, and rez is returned either way.
		if(is_fixed_mode) check_last_mkm(f,rez); else if(!setting_mode)
	{//Если у нас некалиброваное устройство
			last_f=f; fix_f=f;fix_mkm=-1.;
	}


	return rez;
	}



	/**
	 * Decides when a reading is stable enough to fix; the parameter last_f shadows the field. The
	 * newest frequency goes into the four-slot ring fxmas and must lie within 20 Hz of the other
	 * three: 2600, 2605, 2598 then 2610 pass with gaps 10, 5 and 12. The first passing run after
	 * leaving the fixed state sets fix_mkm and fixed_new and vibrates unless a calibration stage
	 * waits; later passes keep that fix until the frequency moves more than 30 Hz from fix_f.
	 */
	double check_last_mkm(double last_f, int mkm)
	{
	if(!sensor_plug) return 0; //Если нет датчика

	if(setting_mode)return 0;
	//Если показывает препятствие выше макированного столба
		if(mkm>stab2[tabcnt-2][1])
		{ //То последними цифрами идет
			// Reached for readings above the second-to-last row's thickness (2000 in the built-in
			// table): they are never fixed and end the fixed state.
			this.last_f=last_f;
			fix_f=last_f;
			in_fixed_rayon=false;
			return mkm;
		}
		// Nothing is fixed until correctT has made its first correction.
		if(!is_big_mkm_after_start) return mkm;
		//Быстро определяет смену диапазона
		if((in_fixed_rayon)&&(abs(last_f-fix_f)>30))
		{
			in_fixed_rayon=false;
		}
		fxmas[fxpos]=last_f;
		fxpos=(fxpos+1)%FXM_LEN;
		for(int i=0; i<(FXM_LEN-1); i++)
		{
			if(abs(last_f-fxmas[(fxpos+i)%FXM_LEN])>20) return 0;
		}
		//Если пробежался весь массив и все окей - показание стабильно, фиксируем его
		if(!in_fixed_rayon){fixed_new=true; fix_f=last_f; fix_mkm=mkm;
			if(!(wait_100mkm||wait_air)){//Вибрация
				Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
// Либо же просто вибрация
				if (Build.VERSION.SDK_INT >= 26) {
					v.vibrate(VibrationEffect.createOneShot(50,VibrationEffect.DEFAULT_AMPLITUDE));} else {
					v.vibrate(50);}}
			in_fixed_rayon=true;}

		return fix_mkm;
	}

	/**
	 * Writes freq_m, freq_a, tabcnt and the first tabcnt rows as floats, each with its marker
	 * string, and last table_datatype so onCreate reads them back with getFloat.
	 */
	void save_tab() {
		SharedPreferences.Editor mEditor;
		mEditor = getPreferences(MODE_PRIVATE).edit();
		mEditor.putString("teststr4", "parameter");
        mEditor.putFloat("freq_m", (float)freq_m);
		mEditor.commit();
		mEditor = getPreferences(MODE_PRIVATE).edit();
        mEditor.putString("teststr5", "parameter");
        mEditor.putFloat("freq_a", (float) freq_a);
		mEditor.commit();


        mEditor.putString("tabcntstr", "parameter");
        mEditor.putInt("tabcnt", tabcnt);
        mEditor.commit();

    for(int i=0; i<tabcnt; i++) {

			mEditor.putString("tabstr" + i, "parameter");
			mEditor.putFloat("stab2[" + i + "][0]", (float)stab2[i][0]);
			mEditor.putFloat("stab2[" + i + "][1]", (float)stab2[i][1]);
			mEditor.commit();
		}
		//Новый ключ: таблица хранится в формате float
		mEditor.putString("table_datatype", "float");
		mEditor.commit();

	}

	/**
	 * Second fast-calibration stage, with low_f as the air frequency. Less than 100 Hz above
	 * freq_m leaves the table unchanged. Otherwise the built-in rows are stretched linearly so row
	 * 1 (2307) lands on freq_m and row 13 (3160) on freq_a: with freq_m 2400 and freq_a 3200, row
	 * 6 (2879) becomes 2936.5 and row 0 (2000) about 2112.
	 */
	void setAir(){
		freq_a=low_f;
		if((freq_a-freq_m)<100)
		{
			Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.error_calibrate_message),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		tabcnt=mkmt_s_cnt;
		double l=mkmt_s[1][0],
				max=mkmt_s[tabcnt-1][0];
		for(int i=0; i<tabcnt; ++i)
		{
			stab2[i][0]=freq_m+((float)(mkmt_s[i][0]-l)/(float)(max-l))*(freq_a-freq_m);
			stab2[i][1]=mkmt_s[i][1];
		}
		save_tab();
		// The old correction and fix belong to the previous table, so they are cleared.
		last_f=0;fix_f=0;fix_mkm=-1.;
		post_sdvig=0;corr_cnt=0;
		avgf_air=0;
		for(int i=0; i<cnt_last; ++i)
		{
			fmas[i]=0;
		}

		Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.calibrovka_finished_message),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

	}


	//Диалог, требующий поднять датчик на воздух
	void createAirDlg()
	{

		// wait_air makes send_and_rcv feed calibrovka, which dismisses this dialog itself once the
		// air reading is stable; Cancel only stops waiting.
		wait_air=true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.calibrovka_air_dlg_label)) // заголовок
				.setMessage(getString(R.string.calibrovka_air_dlg_cmd_label)) // сообщение
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(true)
				.setNegativeButton(getString(R.string.dlg_cancel_label),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								wait_air=false;

							}
						});
		;

		dlg=builder.create();
		dlg.show();
	}

	/**
	 * First stage result: freq_m takes the current frequency and the metal dialog is replaced by
	 * the air dialog.
	 */
	void setMetall() {
		freq_m=low_f;
		dlg.dismiss();
		createAirDlg();
	}

	//Появляется диалог при котором нужно дожать на метал
	void createMetallDlg() {
		// Starts the metal stage. Besides stopping the wait, Cancel sets is_save to 1 when it was
		// 0 and to 0 otherwise, so a pass can be dumped to mas.txt.
		wait_100mkm = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.calibrovka_dlg_label)) // заголовок
				.setMessage(getString(R.string.calibrovka_dlg_cmd_label)) // сообщение
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(true)
				.setNegativeButton(getString(R.string.dlg_cancel_label),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								wait_100mkm = false;
								dialog.cancel();
								if (is_save == 0) {
									is_save = 1;
								} else {
									is_save = 0;
								}
								;

							}
						});
		;

		dlg = builder.create();
		dlg.show();
	}

	//Нажатие на кнопку "Экспресс калибровка"
	public void OnFastCalibClick() {
		// Clearing first makes clMax track only frequencies seen during this calibration.
		clear_calib_mas();
		createMetallDlg();
	}

	//Нажатие на кнопку "Точная калибровка"
	public void OnExactCalibClick() {
		// Passes the current corrected frequency and every valid row as float extras; a resultCode
		// 1 reply brings the edited table back.
		intent = new Intent(FullscreenActivity.this, TabRedaktorActivity.class);
		intent.putExtra("newf", (float)new_corrf);
		intent.putExtra("tabcnt", tabcnt);
	for(int i=0; i<tabcnt; i++) {
		intent.putExtra("t["+i+"][0]",(float)stab2[i][0]);
		intent.putExtra("t["+i+"][1]",(float)stab2[i][1]);
		}
		startActivityForResult(intent, 0); // '0' здесь - это код запроса
	}

	/**
	 * All child activities are started with request code 0, so replies are told apart by
	 * resultCode: 1 edited table, 2 settings, 3 selected element.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// в зависимости от кода результата, можно понять - какое активити вернулось
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode==1){

			Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.calibrovkatab_saved_message),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			tabcnt=data.getExtras().getInt("tabcnt");

			// Rows are copied only when tabcnt fits in stab2.
			if(tabcnt<=tabmax){
				for(int i=0; i<tabcnt; i++) {
					stab2[i][0]=data.getExtras().getFloat("t["+i+"][0]");
					stab2[i][1]=data.getExtras().getFloat("t["+i+"][1]");
				}
			}
			save_tab();
		}

		else if(resultCode==2)
        {

			final int old_audio_source_type=audio_source_type;
            // While set, read_period and send_and_rcv return at once.
            is_settings_open=true;
            sensor_type=data.getExtras().getInt("sensor_type_back");
					 audio_source_type=data.getExtras().getInt("audio_source_type_back");
			is_fixed_mode=data.getExtras().getBoolean("checkBox1_checked_back");
			if(is_fixed_mode)
			{
				if(item_clear!=null)	{item_clear.setEnabled(true);}
			}
			else
			{
				if(item_clear!=null)	{item_clear.setEnabled(false);}
			}

			 expert_mode=data.getExtras().getBoolean("em_checkBox_checked_back");
			if(!expert_mode)
			{
				// Unlike onCreate, the items are used without null checks here, so the menu must
				// already exist.
				item_clear_last_point.setVisible(false);
				item_save.setVisible(false);
				item_select_element.setVisible(false);
			}
			else
			{
				item_clear_last_point.setVisible(true);
				item_save.setVisible(true);
				item_select_element.setVisible(true);
			}


			SharedPreferences.Editor mEditor;
            mEditor = getPreferences(MODE_PRIVATE).edit();
            mEditor.putString("spinner1", "parameter");
            mEditor.putInt("sensor_type",sensor_type);
			mEditor.putString("source_spinner", "parameter");
			mEditor.putInt("audio_source_type",audio_source_type);
            mEditor.putString("checkBox1", "parameter");
            mEditor.putBoolean("checkBox1_checked",is_fixed_mode);
			mEditor.putString("em_checkBox", "parameter");
			mEditor.putBoolean("em_checkBox_checked",expert_mode);
			mEditor.commit();

            // A new source needs a new recorder: the sound thread is paused with the same
            // handshake as CloseMyApp, output is muted and setting_mode makes check_volume bring
            // the level back.
            if(old_audio_source_type!=audio_source_type)
            {
// Здесь нужно сбросить запись
				stop_cmd=true;
// ждем  этот флажок, но ждем недолго
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				long xt=10000;
				while(measure_stopped==false) {
					xt--;
					if(xt==0) break;
				};
				//выключаем звук на время перенастройки
mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				setting_mode=true;
				if(audio_permission!=1){
					stop_cmd=false; is_settings_open=false;// рекордер откроет measure() с новым источником
					return;
				}
				mRecord.stop();
				mRecord.release();

                // Block and ring sizes follow the source as in measure(): base for 0, 1 and 4,
                // halved for 2 and 3.
                if(audio_source_type==0){
                    buffSize=buffSize_base;
                    MBUFFER_LEN=MBUFFER_LEN_base;
                    mRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (buffSize * 2));}
                else if(audio_source_type==1)
                {
                    buffSize=buffSize_base;
                    MBUFFER_LEN=MBUFFER_LEN_base;
                    mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (buffSize * 2));}
                else if(audio_source_type==2)
                {
                    buffSize=buffSize_xiaomi;
                    MBUFFER_LEN=MBUFFER_LEN_xiaomi;
                    mRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                            sampleRate_xiaomi, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (buffSize * 2));
                }
// Это для ксоиоми
                else if(audio_source_type==3)
                {
                    buffSize=buffSize_xiaomi;
                    MBUFFER_LEN=MBUFFER_LEN_xiaomi;
                    mRecord = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED,
                            sampleRate_xiaomi, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (buffSize * 2));
                }
                //Это кака альтернвтивный  выбор
                else if(audio_source_type==4)
                {
                    buffSize=buffSize_base;
                    MBUFFER_LEN=MBUFFER_LEN_base;
                    mRecord = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED,
                            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (buffSize * 2));

                }

				// On failure the method returns with stop_cmd and is_settings_open still set, so
				// the sound thread keeps idling.
				if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					System.err.println("getState() != STATE_INITIALIZED");
					return;
				} ;
				mRecord.startRecording();
				stop_cmd=false;
				// S0 is recomputed for the new source on the first pass after setting_mode clears.
				S0_finded=false;
				fix_mkm=-1;



            }

            is_settings_open=false;
        }
		else if(resultCode==3){
			//Вернувшись из окна выбора элементов
			String cur_elem = data.getExtras().getString("element_name");
			// Titles are cut to 20 characters plus "...", so a 25-character name shows its first
			// 20.
			if(cur_elem.length()>20)
			{
				String cur_elem2="";
				for(int i=0; i<20; ++i)
					{
					cur_elem2+=cur_elem.charAt(i);
					}
				cur_elem2+="...";
				item_select_element.setTitle(cur_elem2);
			}
			else
			{
				item_select_element.setTitle(cur_elem);
			}


			// A known name only selects its index; a new one goes into the custom slot at
			// custom_element_pos, numbered after the built-in elements.
			boolean coincidence=false;
			for(int i=0; i<list_elements.size(); ++i)
			{
				if(list_elements.get(i).equals(cur_elem)) {coincidence=true; element_num=i; break;}
			}
			if(!coincidence)//если не совпало с другими названиями
			{
				SharedPreferences.Editor mEditor;
			mEditor = getSharedPreferences("custom_elements",MODE_PRIVATE).edit();
			String[] car_elements = getResources().getStringArray(R.array.car_elements_list);
			element_num=car_elements.length+custom_element_pos;
			mEditor.putString("element"+custom_element_pos,cur_elem);
				// While slots remain the name is appended and the count grows; once all are used
				// the slot is overwritten and its archive cleared. Example: 10 built-in names and
				// an archive limit of 15 give 5 slots, and custom_element_pos cycles 0..4.
				if(custom_elements_cnt<myview.GetArchivElementsCntMax()-car_elements.length)//Если можно добавить к массиву
				{
					mEditor.putInt("custom_elements_cnt", ++custom_elements_cnt);//не переписываем а добавляем
					list_elements.add(cur_elem);
				}
				else
				{
					list_elements.set(car_elements.length+custom_element_pos,cur_elem);//перезаписываем и очищаем архив
					myview.ClearElementArchiv(element_num);

				}
				custom_element_pos=++custom_element_pos%(myview.GetArchivElementsCntMax()-car_elements.length);
				mEditor.putInt("custom_element_pos", custom_element_pos);
			mEditor.commit();}
		}
	}


	/**
	 * Tracks the sensor on the headset jack; every broadcast clears is_big_mkm_after_start, so
	 * fixing waits for a new drift correction. Unplugging mutes; plugging with a microphone, or
	 * without the extra, sets sensor_plug, restores norm_volume and clears the drift and fix
	 * state; a plug reported without a microphone only shows a toast and leaves sensor_plug as it
	 * was.
	 */
	private class MusicIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			is_big_mkm_after_start=false;
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

				int state = intent.getIntExtra("state", -1);

				switch (state) {

					case 0:
						Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.sensor_not_connected_message), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						sensor_plug=false; //Вытащили
						mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						break;
					case 1:
						int m = intent.getIntExtra("microphone", -1);
						if (m==1) {
							toast = Toast.makeText(getApplicationContext(),getString(R.string.sensor_connected_message),Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							sensor_plug=true; //Наконец вставился
						}
						else if(m==0) { toast = Toast.makeText(getApplicationContext(),getString(R.string.sensor_not_connected_message), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							}
						else { toast = Toast.makeText(getApplicationContext(),getString(R.string.sensor_connected_message),Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							sensor_plug=true; } //Наконец вставился

							if (sensor_plug) {
								mgr.setStreamVolume(AudioManager.STREAM_MUSIC, norm_volume, 0);

//Обнуляем все
								last_f = 0;
								fix_f = 0;
								fix_mkm = -1.;
								post_sdvig = 0;
								corr_cnt = 0;
								avgf_air = 0;
                                for (int i = 0; i < cnt_last; ++i) {
                                    fmas[i] = 0;
                                }
                            }
							else
							{
                                mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                            }
						break;
					// Unknown states mute the output.
					default:
						mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				}
			}
		}
	}

	/**
	 * Звонок: входящий звонит или снята трубка, или набран исходящий - закрываем программу.
	 * Headset events share its filter and, like the idle state, change nothing.
	 */
	private class CallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
				CloseMyApp();
			} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
					CloseMyApp();
				}
			}
		}
	}

	/**
	 * Builds the menu with white titles, applies is_fixed_mode and expert_mode, and builds
	 * list_elements as the built-in names followed by the custom_elements_cnt stored custom names,
	 * so a custom element's index is its slot plus the built-in count.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_main, menu);


		for(int i = 0; i < menu.size();i++){
			MenuItem mi = menu.getItem(i);
			SpannableString mNewTitle = new SpannableString(menu.getItem(i).getTitle().toString() );
			mNewTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, mNewTitle.length(), 0);
			mi.setTitle(mNewTitle);
		}

		//Следим за поумолчанием этого обьекта иначе def=true
		item_clear=menu.findItem(R.id.clear_max_min);
		if(is_fixed_mode)
		{
			if(item_clear!=null)	{item_clear.setEnabled(true);}
		}
		else
		{
			if(item_clear!=null)	{item_clear.setEnabled(false);}
		}

		
		item_clear_last_point=menu.findItem(R.id.clear_last_point);
		item_select_element=menu.findItem(R.id.select_element_activity);



		//Загрузка ресурсов массива существующий и телефона и дальнейшими добавленными пользователем
		String[] car_elements = getResources().getStringArray(R.array.car_elements_list);
		list_elements=new ArrayList<>(Arrays.asList(car_elements));//Список строк
		//получаем настроечные файл с пользовательскими настройками
		SharedPreferences mSettings= getSharedPreferences("custom_elements", MODE_PRIVATE);
		//Вытаскиваем преды
		custom_elements_cnt = mSettings.getInt("custom_elements_cnt", 0);//Если не сохранно то 0
		custom_element_pos = mSettings.getInt("custom_element_pos",0);
		for(int i=0; i<custom_elements_cnt; i++)
		{
			String cs=mSettings.getString("element"+i, "");
			list_elements.add(cs);
		}
		item_select_element.setTitle(getResources().getStringArray(R.array.car_elements_list)[0]);



		item_save=menu.findItem(R.id.save_archiv);
		if(!expert_mode)
		{
			item_clear_last_point.setVisible(false);
			item_save.setVisible(false);
			item_select_element.setVisible(false);
		}
		return true;
	}


	public void OnOpenSettingsActivity()
	{

		// Sends the current settings; onActivityResult reads the changed values under the _back
		// keys when resultCode is 2.
		menu_intent = new Intent(FullscreenActivity.this, com.teldalin.alt1.SettingsActivity.class);

		menu_intent.putExtra("sensor_type",sensor_type);
		menu_intent.putExtra("audio_source_type",audio_source_type);
		menu_intent.putExtra("checkBox1_checked",is_fixed_mode);
		menu_intent.putExtra("em_checkBox_checked",expert_mode);
		startActivityForResult(menu_intent, 0); // '0' здесь - это код запроса

	}

	public void OnClearMaxMin()
	{

		// fix_mkm = -1 drops the fixed reading before the archive for element_num is cleared.
		fix_mkm=-1;
		myview.ClearElementArchiv(element_num);
	}

	public void OnClearLastPoint()
	{

		fix_mkm=-1;
		myview.ClearLastPoint(element_num);
	}

	public void OnQuitButtClick()
	{

		CloseMyApp();
	}


	/**
	 * Runs after every block. In setting_mode it counts calls and shows the no-signal dialog after
	 * more than 100 (about 9 s at 88 ms per block). Every 18th call (about 1.6 s) it checks the
	 * music level: with a sensor it is forced back to norm_volume and, while clipping is possible,
	 * lowered one step but not below 4; without a sensor it is muted. setting_mode ends only after
	 * two checks in a row that changed nothing.
	 */
	void check_volume() {

			if(setting_mode)
			{
				if(setting_mode_cnt>SETTING_MODE_CNT_ERROR) {
					{//Информируем об отсутствии сигнала
						if(errdlg==null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.no_signal_dlg_label)) // заголовок
									.setMessage(getString(R.string.no_signal_dlg_press_volume_label)) // сообщение
									.setIcon(R.drawable.ic_launcher)
									.setCancelable(true)
									.setNegativeButton(getString(R.string.dlg_close_label),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
													errdlg=null;
												}
											});

							errdlg=builder.create();
							errdlg.show();
						}


					}
					setting_mode_cnt=0;
				}
				setting_mode_cnt++;
			} else setting_mode_cnt=0;
			diag_setting_mode_cnt=setting_mode_cnt;

			cv_cnt=(short)((++cv_cnt)%CV_MAX);
			if(cv_cnt==0) {
				int cv = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (sensor_plug)
				{//Если вставлен браслет
					if(cv!=norm_volume) {
						setting_mode = true;
						sm = true;

						mgr.setStreamVolume(AudioManager.STREAM_MUSIC, norm_volume, 0);

					} else
					if(hight_q>AMPL_MAX){
						if(check_big_ampl)
						{
							if(cv>4)//не уменьшаем громкость ниже 4
							{//Уменьшаем громкость на 1
								setting_mode = true;
								sm = true;
								// Lowering norm_volume makes the following checks treat the
								// reduced level as normal.
								norm_volume=cv-1;
								mgr.setStreamVolume(AudioManager.STREAM_MUSIC, norm_volume, 0);
							}
							else {sm = false;}
						}
                        else sm=false;
                    }
					else
                    {
						check_big_ampl=false;
						sm =false;
					}

				}
				else {//Если датчик не вставлен
					{//Если не выключена громкость
						setting_mode = true;
						sm = true;

						if(cv!=0)mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					}
				}

				//Если два раза подряд настройка не потребовалась - выходим из режима настройки
				if(!last_sm&&!sm) setting_mode = false;
				last_sm=sm;
			}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
        switch (menu.getItemId()) {
            case R.id.settings_activity:
                OnOpenSettingsActivity();
                return true;
            case R.id.fast_calibrate:
				OnFastCalibClick();
				return true;
			case R.id.exact_calibrate:
				OnExactCalibClick();
				return true;
			case R.id.clear_max_min:
				OnClearMaxMin();
				return true;
			case R.id.clear_last_point:
				OnClearLastPoint();
				return true;
			case R.id.select_element_activity:
				{
					// element_num indexes list_elements for the current name; the chosen one comes
					// back with resultCode 3.
					Intent intent = new Intent(FullscreenActivity.this, SelectElementActivity.class);
					intent.putExtra("current_element", list_elements.get(element_num));
					startActivityForResult(intent, 0); // '0' здесь - это код запроса
					return true;}

                case R.id.quit:
				OnQuitButtClick();
				return true;
			case R.id.save_archiv:
				{

					// Shares myview's archive text as plain text, with a subject made of the label
					// and the current day/month/year_hour:minute.
					Intent share = new Intent();
					share.setAction(Intent.ACTION_SEND);
					String cd="";
					String tm= new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
					cd= new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());
					cd+="_";
					cd+=tm;
					share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.save_archiv_email_label)+"_"+cd);
					share.putExtra(Intent.EXTRA_TEXT, myview.GetArchi());
					share.setType("text/plain");
					startActivity(share);
					return true;
				}

				default:
                return super.onOptionsItemSelected(menu);
        }
    }


}

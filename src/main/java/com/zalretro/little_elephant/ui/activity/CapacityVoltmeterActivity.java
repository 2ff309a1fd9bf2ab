/*
 * Reads and writes a battery management system's cell-voltage parameters over Bluetooth and shows
 * them on one screen. On start, initData sends three register reads. Each reply passes through
 * paramsResponse, which posts 30000 plus the register number to timeHandler; the handler decodes
 * the 16-bit values into the text views, and checkProcess counts the replies down to hide the
 * loading view. A set button starts a three-step chain: enter factory mode, write one register
 * through the shared paramSetEntity, then close factory mode, each step sent from the previous
 * step's reply. The ten capacity values are also pushed as one comma-joined string to
 * BleInfoUpdateHelper after the reads and after a successful write.
 */
package com.zalretro.little_elephant.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSParamsCMDEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.HexConvert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class CapacityVoltmeterActivity extends BaseActivity {
  private static final String TAG = CapacityVoltmeterActivity.class.getName();
  private FrameLayout flTopBack;
  private ImageView ivTopBack;
  private TextView tvTopTitle;
  private TextView tvTopTitleR;
  private RelativeLayout llyTopTitleBg;


  private TextView cellFullVoltageTv;//充电电压
  private TextView cellReleaseVoltageTv;//放电电压

  private EditText cellFullVoltageEt;//充电电压
  private EditText cellReleaseVoltageEt;//放电电压

  private byte[] WriteLine = {};
  /**
   * Read of registers 2 and 3; its returnContent is decoded in the 30002 case of timeHandler, so
   * it must stay the same object that was sent.
   */
  private BMSParamsCMDEntity cellVoltage;

  /**
   * Current values of the ten capacity rows. Each row pairs one of these TextViews with an mEd
   * field and an mTvSet button. The rows map to registers Eight 34, Six 35, Four 36, Two 37, Nine
   * 106, Seven 107, Five 108, Three 109, One 110 and Hundred 111, which are the same registers
   * covered by the two block reads in initData.
   */
  private TextView mTvOneVoltmeter;
  private TextView mTvTwoVoltmeter;
  private TextView mTvThreeVoltmeter;
  private TextView mTvFourVoltmeter;
  private TextView mTvFiveVoltmeter;
  private TextView mTvSixVoltmeter;
  private TextView mTvSevenVoltmeter;
  private TextView mTvEightVoltmeter;
  private TextView mTvNineVoltmeter;
  private TextView mTvHundredVoltmeter;

  private EditText mEdOneVoltmeter;
  private EditText mEdTwoVoltmeter;
  private EditText mEdThreeVoltmeter;
  private EditText mEdFourVoltmeter;
  private EditText mEdFiveVoltmeter;
  private EditText mEdSixVoltmeter;
  private EditText mEdSevenVoltmeter;
  private EditText mEdEightVoltmeter;
  private EditText mEdNineVoltmeter;
  private EditText mEdHundredVoltmeter;

  /**
   * Result of the last range check; it is only read right after onClickVoltmeter sets it.
   */
  private boolean InputPram;

  /**
   * Set buttons, looked up in initView; onClickVoltmeter tells them apart by view id.
   */
  private TextView mTvSetOneVoltmeter;
  private TextView mTvSetTwoVoltmeter;
  private TextView mTvSetThreeVoltmeter;
  private TextView mTvSetFourVoltmeter;
  private TextView mTvSetFiveVoltmeter;
  private TextView mTvSetSixVoltmeter;
  private TextView mTvSetSevenVoltmeter;
  private TextView mTvSetEightVoltmeter;
  private TextView mTvSetNineVoltmeter;
  private TextView mTvSetHundredVoltmeter;

  /**
   * capvolEntity reads the block starting at 34 and capvolEntity1 the block starting at 106.
   * timeHandler reads their returnContent after the reply arrives, so both must remain the objects
   * that were sent.
   */
  private BMSParamsCMDEntity capvolEntity;
  private BMSParamsCMDEntity capvolEntity1;
  /**
   * Number of initial reads still outstanding. It starts at 3 because initData sends exactly three
   * reads, and checkProcess hides the loading view when it reaches 0. Adding or removing a read in
   * initData requires changing this count as well.
   */
  private int paramProcess = 3;
  // 30000 + register: a parameter read has returned; 32000: factory mode entered; 31000: parameter written
  Handler timeHandler = new Handler() {
    // The no-argument Handler uses the looper of the thread that built the activity, so these view
    // changes and the follow-up sends run there rather than inside the Bluetooth callbacks that
    // post the messages.
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 30106:
          // Register values start at reply byte 3, two bytes each, high byte first. Bytes 3-4 hold
          // register 106, 5-6 hold 107, and so on up to 13-14 for 111. For example, 0x0F then 0xA0
          // gives 15*256 + 160 = 4000. Only the low byte is masked with 0xff.
          int  voltmeter9= (capvolEntity1.returnContent[3]<<8)+(0xff & capvolEntity1.returnContent[4]);
          int  voltmeter7 = (capvolEntity1.returnContent[5]<<8)+(0xff & capvolEntity1.returnContent[6]);
          int  voltmeter5 = (capvolEntity1.returnContent[7]<<8)+(0xff & capvolEntity1.returnContent[8]);
          int  voltmeter3 = (capvolEntity1.returnContent[9]<<8)+(0xff & capvolEntity1.returnContent[10]);
          int  voltmeter1 = (capvolEntity1.returnContent[11]<<8)+(0xff & capvolEntity1.returnContent[12]);
          int  voltmeter100 = (capvolEntity1.returnContent[13]<<8)+(0xff & capvolEntity1.returnContent[14]);

          mTvNineVoltmeter.setText(voltmeter9+"");
          mTvSevenVoltmeter.setText(voltmeter7+"");
          mTvFiveVoltmeter.setText(voltmeter5+"");
          mTvThreeVoltmeter.setText(voltmeter3+"");
          mTvOneVoltmeter.setText(voltmeter1+"");
          mTvHundredVoltmeter.setText(voltmeter100+"");
          // Pushes the row values as they stand in the views; rows filled by the 34 read still
          // show their earlier text if that reply has not arrived yet.
          UpdateVoltmeter();
          break;
        case 30034:
          // Same layout for the four-register read: bytes 3-4 hold register 34 (Eight), and bytes
          // 9-10 hold register 37 (Two).
          int  voltmeter8= (capvolEntity.returnContent[3]<<8)+(0xff & capvolEntity.returnContent[4]);
          int  voltmeter6 = (capvolEntity.returnContent[5]<<8)+(0xff & capvolEntity.returnContent[6]);
          int  voltmeter4 = (capvolEntity.returnContent[7]<<8)+(0xff & capvolEntity.returnContent[8]);
          int  voltmeter2 = (capvolEntity.returnContent[9]<<8)+(0xff & capvolEntity.returnContent[10]);
          mTvEightVoltmeter.setText(voltmeter8 + "");
          mTvSixVoltmeter.setText(voltmeter6 + "");
          mTvFourVoltmeter.setText(voltmeter4 + "");
          mTvTwoVoltmeter.setText(voltmeter2 + "");
          break;
        case 30002:
          // Registers 2 and 3 are the charge and discharge cell voltages that the first two set
          // buttons write.
          int  fullVoltage = (cellVoltage.returnContent[3]<<8)+(0xff & cellVoltage.returnContent[4]);
          int  releaseVoltage = (cellVoltage.returnContent[5]<<8)+(0xff & cellVoltage.returnContent[6]);
          cellFullVoltageTv.setText(fullVoltage + "");
          cellReleaseVoltageTv.setText(releaseVoltage + "");

          break;
        // Factory mode is now on, so the write already stored in paramSetEntity is sent; no write
        // goes out before this reply.
        case Constant_xx.MSG_FACTORY_RESPONSE:
          BluetoothUtil.getInstance().send(paramSetEntity);
          break;
        case Constant_xx.MSG_PARAMS_SET_RESPONSE:
          // Factory mode is closed after the write succeeds or fails. Loading is hidden in
          // closeFactoryResponse.
          BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
          break;
      }
    }
  };
  /**
   * All three initial reads share this callback. Each reply is identified only by the register
   * number echoed in its first two bytes, not by which entity was sent.
   */
  private ICMDResponse paramsResponse = new ICMDResponse() {
    @Override
    public void success(BMSCommandEntity entity, int resultCode) {
      BMSParamsCMDEntity respEntity = (BMSParamsCMDEntity) entity;
      // Bytes 0 and 1 are the register number, big-endian. For example, 0x00 0x22 gives 34, which
      // posts 30034.
      int response = (((entity.returnContent[0] & 0xff) << 8) + (entity.returnContent[1] & 0xff));

      Log.i(TAG, "params return :" + respEntity.cmdStart + "   " + response + "  " + HexConvert.byte2HexStr(entity.returnContent, entity.returnContent.length));
      // Only a message is posted here; decoding and view updates happen in timeHandler.
      timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_RESPONSE + response);
      checkProcess();
    }

    @Override
    public void fail(BMSCommandEntity entity, int resultCode) {
      // Failure also counts down, so the loading view still closes once all three reads have
      // answered, whatever their outcome.
      checkProcess();

    }
  };

  /**
   * Reply to the single-register write; both outcomes post MSG_PARAMS_SET_RESPONSE so timeHandler
   * sends the close command.
   */
  private ICMDResponse paramSetResponse = new ICMDResponse() {
    @Override
    public void success(BMSCommandEntity entity, int resultCode) {
      BMSParamsCMDEntity respEntity = (BMSParamsCMDEntity) entity;
      showMsg(getString(R.string.txt_Setsuccessfully));
      // The row text already holds the new value, because onClickVoltmeter set it before the chain
      // started, so this sync carries the written value.
      UpdateVoltmeter();
      timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
    }

    @Override
    public void fail(BMSCommandEntity entity, int resultCode) {
      // On failure, loading is hidden here and again when closeFactoryResponse answers.
      hideLoading();
      showMsg(getString(R.string.txt_Settingfailed));
      timeHandler.sendEmptyMessage(Constant_xx.MSG_PARAMS_SET_RESPONSE);
    }
  };

  /**
   * Reply to entering factory mode. On failure the chain stops here: neither the write nor the
   * close command is sent, and the loading view is hidden.
   */
  private ICMDResponse factoryResponse = new ICMDResponse() {
    @Override
    public void success(BMSCommandEntity entity, int resultCode) {
      timeHandler.sendEmptyMessage(Constant_xx.MSG_FACTORY_RESPONSE);
    }

    @Override
    public void fail(BMSCommandEntity entity, int resultCode) {
      hideLoading();
      showMsg(getString(R.string.txt_Settingfailed));
    }
  };

  /**
   * Last step of the write chain; either outcome hides the loading view that the set button
   * showed.
   */
  private ICMDResponse closeFactoryResponse = new ICMDResponse() {
    @Override
    public void success(BMSCommandEntity entity, int resultCode) {
      hideLoading();
    }

    @Override
    public void fail(BMSCommandEntity entity, int resultCode) {
      hideLoading();
      showMsg(getString(R.string.txt_Settingfailed));
    }
  };

  /**
   * One write command is reused by every set button. setParams replaces its register and value on
   * each press, and the command is only sent when the factory-mode reply arrives, so it carries
   * whatever setParams stored most recently at that moment.
   */
  private BMSParamsCMDEntity paramSetEntity;
  private BMSFactoryModeCMDEntity factoryModeCMDEntity;
  private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;

  @Override
  protected int attachLayoutRes() {
    return R.layout.v2_activity_capacity_voltmeter;
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    flTopBack = findViewById(R.id.fl_top_back);
    ivTopBack = findViewById(R.id.iv_top_back);
    tvTopTitle = findViewById(R.id.tv_top_title);
    tvTopTitleR = findViewById(R.id.tv_top_title_r);
    ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
    llyTopTitleBg = findViewById(R.id.lly_top_title_bg);

    // The title text comes from the intent extra stored under Constant_xx.KEY_Activity_Title.
    setTitle(getIntent().getStringExtra(Constant_xx.KEY_Activity_Title), "", flTopBack, tvTopTitle, tvTopTitleR);
    flTopBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishActivity();
      }
    });

    mTvOneVoltmeter = findViewById(R.id.tv_OneVoltmeter);
    mEdOneVoltmeter = findViewById(R.id.ed_OneVoltmeter);
    mTvSetOneVoltmeter = findViewById(R.id.tv_set_OneVoltmeter);

    mTvTwoVoltmeter = findViewById(R.id.tv_TwoVoltmeter);
    mEdTwoVoltmeter = findViewById(R.id.ed_TwoVoltmeter);
    mTvSetTwoVoltmeter = findViewById(R.id.tv_set_TwoVoltmeter);

    mTvThreeVoltmeter = findViewById(R.id.tv_ThreeVoltmeter);
    mEdThreeVoltmeter = findViewById(R.id.ed_ThreeVoltmeter);
    mTvSetThreeVoltmeter = findViewById(R.id.tv_set_ThreeVoltmeter);

    mTvFourVoltmeter = findViewById(R.id.tv_FourVoltmeter);
    mEdFourVoltmeter = findViewById(R.id.ed_FourVoltmeter);
    mTvSetFourVoltmeter = findViewById(R.id.tv_set_FourVoltmeter);

    mTvFiveVoltmeter = findViewById(R.id.tv_FiveVoltmeter);
    mEdFiveVoltmeter = findViewById(R.id.ed_FiveVoltmeter);
    mTvSetFiveVoltmeter = findViewById(R.id.tv_set_FiveVoltmeter);

    mTvSixVoltmeter = findViewById(R.id.tv_SixVoltmeter);
    mEdSixVoltmeter = findViewById(R.id.ed_SixVoltmeter);
    mTvSetSixVoltmeter = findViewById(R.id.tv_set_SixVoltmeter);

    mTvSevenVoltmeter = findViewById(R.id.tv_SevenVoltmeter);
    mEdSevenVoltmeter = findViewById(R.id.ed_SevenVoltmeter);
    mTvSetSevenVoltmeter = findViewById(R.id.tv_set_SevenVoltmeter);

    mTvEightVoltmeter = findViewById(R.id.tv_EightVoltmeter);
    mEdEightVoltmeter = findViewById(R.id.ed_EightVoltmeter);
    mTvSetEightVoltmeter = findViewById(R.id.tv_set_EightVoltmeter);

    mTvNineVoltmeter = findViewById(R.id.tv_NineVoltmeter);
    mEdNineVoltmeter = findViewById(R.id.ed_NineVoltmeter);
    mTvSetNineVoltmeter = findViewById(R.id.tv_set_NineVoltmeter);

    mTvHundredVoltmeter = findViewById(R.id.tv_HundredVoltmeter);
    mEdHundredVoltmeter = findViewById(R.id.ed_HundredVoltmeter);
    mTvSetHundredVoltmeter = findViewById(R.id.tv_set_HundredVoltmeter);

    cellFullVoltageTv = findViewById(R.id.cellFullVoltageTv);
    cellReleaseVoltageTv = findViewById(R.id.cellReleaseVoltageTv);

    cellFullVoltageEt = findViewById(R.id.cellFullVoltageEt);
    cellReleaseVoltageEt = findViewById(R.id.cellReleaseVoltageEt);


    // The three command objects of the write chain are built once here and reused. Each is bound
    // to the callback that triggers the next step, so their order is fixed by these bindings
    // rather than by the click handler.
    factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
    factoryModeCMDEntity.setCmdResponse(factoryResponse);

    closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
    closeFactoryModeCMDEntity.setInit();
    closeFactoryModeCMDEntity.setCmdResponse(closeFactoryResponse);

    paramSetEntity = new BMSParamsCMDEntity();
    paramSetEntity.setWriteMode();
    paramSetEntity.setCmdResponse(paramSetResponse);
  }

  @Override
  protected void initData() {
    BluetoothUtil.QueueTag = TAG;
    // Stays visible until checkProcess has counted all three replies.
    showLoading();
    // Arguments read as start register and count, matching the number of values timeHandler
    // decodes from each reply: 4 from 34 (34 to 37), 6 from 106 (106 to 111), and 2 from 2 (2 and
    // 3). Together they cover every row on the screen.
    capvolEntity = new BMSParamsCMDEntity(34, 4);
    capvolEntity.setCmdResponse(paramsResponse);
    BluetoothUtil.getInstance().send(capvolEntity);
    capvolEntity1 = new BMSParamsCMDEntity(106, 6);
    capvolEntity1.setCmdResponse(paramsResponse);
    BluetoothUtil.getInstance().send(capvolEntity1);

    cellVoltage = new BMSParamsCMDEntity(2, 2);
    cellVoltage.setCmdResponse(paramsResponse);
    BluetoothUtil.getInstance().send(cellVoltage);


  }



  @Override
  protected void onDestroy() {
    // Drops messages already queued, so pending follow-up sends and view updates for this screen
    // do not run after it is destroyed.
    super.onDestroy();
    if (timeHandler != null) {
      timeHandler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Handles every set button by view id, and every case follows the same pattern. An empty field
   * shows a prompt. Otherwise the trimmed text is parsed as an int and checked by
   * BleCommand.IsInputProtect against the bounds given. A value that passes is stored in
   * paramSetEntity for its register, and the factory-mode command is sent to start the write
   * chain. A rejected value shows the range message. In both of those branches the field is
   * cleared.
   */
  public void onClickVoltmeter(View v) {
    switch (v.getId()) {
      case R.id.cellFullVoltageSetTv:
        if (!cellFullVoltageEt.getText().toString().trim().equals("")) {
          // Integer.parseInt throws NumberFormatException for text that is not a plain integer,
          // such as 3.6, or a number beyond int range.
          int voltage = Integer.parseInt(cellFullVoltageEt.getText().toString().trim());
          // The two cell-voltage rows pass 4500 as the first bound, while the ten capacity rows
          // pass 5000.
          InputPram = BleCommand.IsInputProtect(voltage, 4500, 2000);
          if (InputPram) {
            showLoading();
            // Writes register 2 with a count of 1; the value is passed as the bytes from
            // HexConvert.intToBytes.
            paramSetEntity.setParams(2, 1, HexConvert.intToBytes(voltage));
            // Only factory mode is requested here; the write itself goes out from timeHandler once
            // factoryResponse succeeds.
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            // The row text changes before the device answers, and UpdateVoltmeter later syncs this
            // text.
            cellFullVoltageTv.setText(cellFullVoltageEt.getText().toString().trim());
            cellFullVoltageEt.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            cellFullVoltageEt.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;

      case R.id.cellReleaseVoltageSetTv:
        if (!cellReleaseVoltageEt.getText().toString().trim().equals("")) {
          int voltage = Integer.parseInt(cellReleaseVoltageEt.getText().toString().trim());
          InputPram = BleCommand.IsInputProtect(voltage, 4500, 2000);
          if (InputPram) {
            showLoading();
            // Register 3 is the discharge value that the 30002 case reads back.
            paramSetEntity.setParams(3, 1, HexConvert.intToBytes(voltage));
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            cellReleaseVoltageTv.setText(cellReleaseVoltageEt.getText().toString().trim());
            cellReleaseVoltageEt.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            cellReleaseVoltageEt.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;

      case R.id.tv_set_EightVoltmeter:
        if (!mEdEightVoltmeter.getText().toString().trim().equals("")) {
          int voltage = Integer.parseInt(mEdEightVoltmeter.getText().toString().trim());
          InputPram = BleCommand.IsInputProtect(voltage, 5000, 2000);
          if (InputPram) {
            showLoading();
            // Register 34 is the first value of the block read at 34, found at bytes 3-4.
            paramSetEntity.setParams(34, 1, HexConvert.intToBytes(voltage));
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            mTvEightVoltmeter.setText(mEdEightVoltmeter.getText().toString().trim());
            mEdEightVoltmeter.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            mEdEightVoltmeter.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;

      case R.id.tv_set_FiveVoltmeter:
        if (!mEdFiveVoltmeter.getText().toString().trim().equals("")) {
          int voltage = Integer.parseInt(mEdFiveVoltmeter.getText().toString().trim());
          InputPram = BleCommand.IsInputProtect(voltage, 5000, 2000);
          if (InputPram) {
            showLoading();
            // Register 108 is found at bytes 7-8 of the block read at 106.
            paramSetEntity.setParams(108, 1, HexConvert.intToBytes(voltage));
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            mTvFiveVoltmeter.setText(mEdFiveVoltmeter.getText().toString().trim());
            mEdFiveVoltmeter.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            mEdFiveVoltmeter.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;

      case R.id.tv_set_FourVoltmeter:
        if (!mEdFourVoltmeter.getText().toString().trim().equals("")) {
          int voltage = Integer.parseInt(mEdFourVoltmeter.getText().toString().trim());
          InputPram = BleCommand.IsInputProtect(voltage, 5000, 2000);
          if (InputPram) {
            showLoading();
            // Register 36 is found at bytes 7-8 of the block read at 34.
            paramSetEntity.setParams(36, 1, HexConvert.intToBytes(voltage));
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            mTvFourVoltmeter.setText(mEdFourVoltmeter.getText().toString().trim());
            mEdFourVoltmeter.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            mEdFourVoltmeter.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;

      case R.id.tv_set_HundredVoltmeter:
        if (!mEdHundredVoltmeter.getText().toString().trim().equals("")) {
          int voltage = Integer.parseInt(mEdHundredVoltmeter.getText().toString().trim());
          InputPram = BleCommand.IsInputProtect(voltage, 5000, 2000);
          if (InputPram) {
            showLoading();
            // Register 111 is the last value of the block read at 106, found at bytes 13-14.
            paramSetEntity.setParams(111, 1, HexConvert.intToBytes(voltage));
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            mTvHundredVoltmeter.setText(mEdHundredVoltmeter.getText().toString().trim());
            mEdHundredVoltmeter.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            mEdHundredVoltmeter.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;

      case R.id.tv_set_NineVoltmeter:
        if (!mEdNineVoltmeter.getText().toString().trim().equals("")) {
          int voltage = Integer.parseInt(mEdNineVoltmeter.getText().toString().trim());
          InputPram = BleCommand.IsInputProtect(voltage, 5000, 2000);
          if (InputPram) {
            showLoading();
            // Register 106 is the first value of the block read at 106, found at bytes 3-4.
            paramSetEntity.setParams(106, 1, HexConvert.intToBytes(voltage));
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            mTvNineVoltmeter.setText(mEdNineVoltmeter.getText().toString().trim());
            mEdNineVoltmeter.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            mEdNineVoltmeter.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;

      case R.id.tv_set_OneVoltmeter:
        if (!mEdOneVoltmeter.getText().toString().trim().equals("")) {
          int voltage = Integer.parseInt(mEdOneVoltmeter.getText().toString().trim());
          InputPram = BleCommand.IsInputProtect(voltage, 5000, 2000);
          if (InputPram) {
            showLoading();
            // Register 110 is found at bytes 11-12 of the block read at 106.
            paramSetEntity.setParams(110, 1, HexConvert.intToBytes(voltage));
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            mTvOneVoltmeter.setText(mEdOneVoltmeter.getText().toString().trim());
            mEdOneVoltmeter.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            mEdOneVoltmeter.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;

      case R.id.tv_set_SevenVoltmeter:
        if (!mEdSevenVoltmeter.getText().toString().trim().equals("")) {
          int voltage = Integer.parseInt(mEdSevenVoltmeter.getText().toString().trim());
          InputPram = BleCommand.IsInputProtect(voltage, 5000, 2000);
          if (InputPram) {
            showLoading();
            // Register 107 is found at bytes 5-6 of the block read at 106.
            paramSetEntity.setParams(107, 1, HexConvert.intToBytes(voltage));
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            mTvSevenVoltmeter.setText(mEdSevenVoltmeter.getText().toString().trim());
            mEdSevenVoltmeter.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            mEdSevenVoltmeter.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;

      case R.id.tv_set_SixVoltmeter:
        if (!mEdSixVoltmeter.getText().toString().trim().equals("")) {
          int voltage = Integer.parseInt(mEdSixVoltmeter.getText().toString().trim());
          InputPram = BleCommand.IsInputProtect(voltage, 5000, 2000);
          if (InputPram) {
            showLoading();
            // Register 35 is found at bytes 5-6 of the block read at 34.
            paramSetEntity.setParams(35, 1, HexConvert.intToBytes(voltage));
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            mTvSixVoltmeter.setText(mEdSixVoltmeter.getText().toString().trim());
            mEdSixVoltmeter.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            mEdSixVoltmeter.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;

      case R.id.tv_set_ThreeVoltmeter:
        if (!mEdThreeVoltmeter.getText().toString().trim().equals("")) {
          int voltage = Integer.parseInt(mEdThreeVoltmeter.getText().toString().trim());
          InputPram = BleCommand.IsInputProtect(voltage, 5000, 2000);
          if (InputPram) {
            showLoading();
            // Register 109 is found at bytes 9-10 of the block read at 106.
            paramSetEntity.setParams(109, 1, HexConvert.intToBytes(voltage));
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            mTvThreeVoltmeter.setText(mEdThreeVoltmeter.getText().toString().trim());
            mEdThreeVoltmeter.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            mEdThreeVoltmeter.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;

      case R.id.tv_set_TwoVoltmeter:
        if (!mEdTwoVoltmeter.getText().toString().trim().equals("")) {
          int voltage = Integer.parseInt(mEdTwoVoltmeter.getText().toString().trim());
          InputPram = BleCommand.IsInputProtect(voltage, 5000, 2000);
          if (InputPram) {
            showLoading();
            WriteLine = BleCommand.getWriteBLECommand((byte) 37, voltage);
            // Register 37 is the last value of the block read at 34, found at bytes 9-10.
            paramSetEntity.setParams(37, 1, HexConvert.intToBytes(voltage));
            BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            mTvTwoVoltmeter.setText(mEdTwoVoltmeter.getText().toString().trim());
            mEdTwoVoltmeter.setText("");
          } else {
            String ln = String.format(getResources().getString(R.string.txt_setrangebetween), "2000~5000");
            showDefaultMsg(ln);
            mEdTwoVoltmeter.setText("");
          }
        } else {
          hideLoading();
          showMsg(getString(R.string.txt_inputparametersmodify));
        }
        break;
    }
  }

  /**
   * Counts the initial reads down from paramProcess. Only the call that brings the count to
   * exactly 0 syncs and hides loading; later calls drive it below 0 and do nothing more.
   */
  private void checkProcess() {
    paramProcess--;
    if (paramProcess == 0) {
      UpdateVoltmeter();
      hideLoading();
    }
  }

  /**
   * Wraps the joined row values under the key capacityVoltage and hands them to
   * BleInfoUpdateHelper. A JSONException from put is only printed, and in that case nothing is
   * synced.
   */
  private void UpdateVoltmeter() {
    JSONObject json = new JSONObject();
    try {
      json.put("capacityVoltage", GetVoltmeterArray());
      BleInfoUpdateHelper.getInstance().syncBatteryInformation(json);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Joins the ten row TextViews with commas, with no trailing comma. The order follows the row
   * names, not the registers: One (110), Two (37), Three (109), and so on, ending with Nine (106)
   * and then Hundred (111). An empty row leaves adjacent commas, as in 4000,,3900.
   */
  private String GetVoltmeterArray() {
    String v1, v2, v3, v4, v5, v6, v7, v8, v9, v10;
    v1 = mTvOneVoltmeter.getText().toString().trim() + ",";
    v2 = mTvTwoVoltmeter.getText().toString().trim() + ",";
    v3 = mTvThreeVoltmeter.getText().toString().trim() + ",";
    v4 = mTvFourVoltmeter.getText().toString().trim() + ",";
    v5 = mTvFiveVoltmeter.getText().toString().trim() + ",";
    v6 = mTvSixVoltmeter.getText().toString().trim() + ",";
    v7 = mTvSevenVoltmeter.getText().toString().trim() + ",";
    v8 = mTvEightVoltmeter.getText().toString().trim() + ",";
    v9 = mTvNineVoltmeter.getText().toString().trim() + ",";
    v10 = mTvHundredVoltmeter.getText().toString().trim();
    return v1 + v2 + v3 + v4 + v5 + v6 + v7 + v8 + v9 + v10;
  }

  @Override
  protected boolean useEventBus() {
    return true;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventBusMsg(EventBusMsg msg) {
  }

}

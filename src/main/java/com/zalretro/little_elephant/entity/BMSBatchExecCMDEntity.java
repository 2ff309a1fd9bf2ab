/*
 * Represents one parameter in a batch of read/write commands sent in mode 0xa5. A FormatCMDParam
 * decodes a response payload to an Integer or a String and encodes values back into bytes. An
 * optional UnitSwitch converts between device milli units and display units. An IViewShow adapter
 * wraps a Spinner or EditText that shows and supplies the value. Reading runs formatParams into
 * val and showVal; writing runs setSettingValue from the view, then setContent to build the
 * payload. Entities can be linked in pairs through setRelativeEntity.
 */
package com.zalretro.little_elephant.entity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalretro.little_elephant.util.CommonUtil;
import com.zalretro.little_elephant.util.LogUtils;

/**
 * Description: 批量执行的实体，可以设置显示视图，表示 显示值可界面交互
 */

public class BMSBatchExecCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSBatchExecCMDEntity.class.getName();
    // 显示、设置值的视图(edittext,spinner..) 得到界面显示的值
    private IViewShow mViewShow;
    // 显示在视图的值
    public String showVal;
    public float val;
    public String tagVal = "";
    // 单位转换，为空时不转换
    private ParamFormat.UnitSwitch unitSwitch;
    public static final String UNIT_A = "A";
    public static final String UNIT_MR = "mR";
    public static final String UNIT_MS = "mS";
    public static final String UNIT_US = "uS";
    public static final String UNIT_V = "mV";
    public static final String UNIT_R = "R";
    public static final String UNIT_TEMP = "℃";
    public static final String UNIT_TIME = "S";
    public static final String UNIT_P = "%";
    public static final String UNIT_AH = "mAH";
    public String valUnit;
    public String CMDName;
    public View mView;

    /**
     * The value here is the selected position as text. With a tag, the tag is parsed as the
     * position, and an empty tag means 0. isValueAvailable is always true.
     */
    public static class SpinnerViewwShow implements IViewShow {

        private Spinner mView;

        public SpinnerViewwShow(Spinner mView) {
            this.mView = mView;
        }

        @Override
        public View getView() {
            return (View) mView;
        }

        @Override
        public String getValue() {
            return String.valueOf(mView.getSelectedItemPosition());
        }

        @Override
        public boolean isValueAvailable() {
            return true;
        }

        @Override
        public void setValue(String value) {
            LogUtils.i(TAG, "Spinner :" + value + "   " + mView.getAdapter().getCount());
            // The value is parsed as a float and truncated, so "2.0" selects position 2.
            // Non-numeric text throws NumberFormatException.
            mView.setSelection((int) Float.parseFloat(value), true);
        }

        @Override
        public void setValue(String value, String tagValue) {
            if (tagValue.equals("")) {
                tagValue = "0";
            }
            LogUtils.i(TAG, "Spinner :" + tagValue + "   " + mView.getAdapter().getCount());
            mView.setSelection(Integer.parseInt(tagValue), true);
            mView.setTag(tagValue);
        }

        @Override
        public void setTag(String tag) {
            mView.setTag(tag);
        }
    }

    /**
     * Range checks apply only when min differs from max. The one-argument constructor passes 0 and
     * 0, which turns them off.
     */
    public static class EditViewShow implements IViewShow {

        public EditText mView;
        float min;
        float max;

        public EditViewShow(EditText mView) {
            this(mView, 0, 0);
        }

        public EditViewShow(EditText mView, float min, float max) {
            this.min = min;
            this.max = max;
            this.mView = mView;
            // The textWatcher field initializer runs before this constructor body, so the listener
            // is already built here even though it is declared further down.
            if (min != max) {
                mView.addTextChangedListener(textWatcher);
            }
        }

        @Override
        public View getView() {
            return (View) mView;
        }

        @Override
        public String getValue() {
            return mView.getText().toString();
        }

        @Override
        public void setValue(String value, String tagValue) {
            setTag(tagValue);
            setValue(value);
        }

        @Override
        public void setValue(String value) {
            mView.setText(value);
        }

        @Override
        public void setTag(String value) {
            mView.setTag(value);
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Out-of-range text sets the range error on the view, and so does non-numeric
                // text, including empty text.
                try {
                    float v = Float.parseFloat(s.toString());
                    if (v < min) {
                        mView.setError("取值范围为：" + min + "~" + max);
                    } else if (v > max) {
                        mView.setError("取值范围为：" + min + "~" + max);
                    }
                } catch (Exception e) {
                    mView.setError("取值范围为：" + min + "~" + max);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        @Override
        public boolean isValueAvailable() {
            // Non-numeric text is not available, even when no range is set.
            float v;
            try {
                v = Float.parseFloat(getValue());
            } catch (NumberFormatException e) {
                return false;
            }
            // Example: with a range of 0 to 100, "150" is rejected. "abc" is rejected even when
            // min equals max.
            if (min == max || (v <= max && v >= min)) {
                return true;
            } else {
                return false;
            }

        }
    }

    public interface IViewShow {

        View getView();

        String getValue();

        void setValue(String value, String tagValue);

        void setValue(String value);

        void setTag(String tag);

        boolean isValueAvailable();
    }

    public void setUnitSwitch(ParamFormat.UnitSwitch unitValSwitch) {
        this.unitSwitch = unitValSwitch;
    }

    /**
     * 视图用于接受、展示数据
     */
    public void setViewShow(IViewShow mView) {
        this.mViewShow = mView;
    }


    /**
     * Set only through setRelativeEntity, which also sets isRelativeEntity to true.
     */
    private BMSBatchExecCMDEntity relativeEntity = null;
    private boolean isRelativeEntity;

    /**
     * Starts with an empty payload in mode 0xa5 and keeps the decoder, the unit switch and the
     * unit label used for display.
     */
    public BMSBatchExecCMDEntity(char cmd, String cmdName, ParamFormat.FormatCMDParam formatParam, ParamFormat.UnitSwitch unitSwitch, String valUnit) {
        super(cmd, new byte[0], 0xa5);
        this.formatCMDParam = formatParam;
        this.unitSwitch = unitSwitch;
        this.valUnit = valUnit;
        this.CMDName = cmdName;
        isRelativeEntity = false;
    }

    public BMSBatchExecCMDEntity(char cmd, byte[] cmdContent, char rwMode) {
        super(cmd, cmdContent, rwMode);
        isRelativeEntity = false;
    }

    public void setFormatCMDParam(ParamFormat.FormatCMDParam formatCMDParam) {
        this.formatCMDParam = formatCMDParam;
    }

    public IViewShow getViewShow() {
        return mViewShow;
    }


    public void setVal(float val) {
        this.val = val;
        showVal = Float.toString(val);
    }

    public void setSettingValue() {
        // If the view text is not numeric, this throws before showVal and tagVal change, so both
        // keep their old values.
        val = Float.parseFloat(mViewShow.getValue());
        showVal = mViewShow.getValue();
        tagVal = mViewShow.getValue();
    }

    private ParamFormat.FormatCMDParam formatCMDParam;

    @Override
    public boolean formatParams(byte[] responseDatas) {
        // Returns false only when there is no decoder. Otherwise it returns true, even when the
        // decoded object is neither an Integer nor a String, and then val and showVal stay
        // unchanged.
        if (formatCMDParam == null) return false;
        byte[] content = getContent(responseDatas);
        Object obj = formatCMDParam.format(content);
        // With no UnitSwitch, an Integer is shown as integer text ("12" rather than "12.0"), and a
        // String is shown as it is, with val set to 0.
        if (unitSwitch == null) {

            if (obj instanceof Integer) {
                int i = (int) obj;
                setVal(i);
                showVal = Integer.toString(i);
                return true;
            } else if (obj instanceof String) {
                setVal(0);
                showVal = "" + obj;
                return true;
            }

        }

        if (obj instanceof Integer) {
            int i = (int) obj;
            // The second argument to mill2Normal is fixed at 2 here. The overload below passes the
            // caller's value instead.
            setVal(unitSwitch.mill2Normal(i, 2));
            showVal = Float.toString(val);
        } else if (obj instanceof String) {
            setVal(0);
            showVal = "" + obj;
        }
        return true;
    }

    /**
     * Same decoding as formatParams, except that the caller supplies the second argument of
     * mill2Normal. Without a UnitSwitch, an Integer is shown as float text, so 12 becomes "12.0".
     */
    public boolean formatParams(byte[] responseDatas, int i) {
        if (formatCMDParam == null) return false;
        byte[] content = getContent(responseDatas);
        Object obj = formatCMDParam.format(content);
        if (unitSwitch == null) {
            if (obj instanceof Integer) {
                int i1 = (int) obj;
                setVal(i1);
                showVal = Float.toString(val);
                return true;
            } else if (obj instanceof String) {
                setVal(0);
                showVal = "" + obj;
                return true;
            }
        }

        if (obj instanceof Integer) {
            int i1 = (int) obj;
            setVal(unitSwitch.mill2Normal(i1, i));
            showVal = Float.toString(val);
        } else if (obj instanceof String) {
            setVal(0);
            showVal = "" + obj;
        }
        return true;
    }

    /**
     * Reverses the display conversion for sending. Without a UnitSwitch, val is truncated, so 3.7
     * gives 3.
     */
    public int getMillVal() {
        return unitSwitch == null ? (int) val : unitSwitch.normal2Mill(val);
    }


    /**
     * Encodes with CommonUtil.charToByteArray when there is no decoder, and with the decoder
     * otherwise. It then passes the bytes to setContent(byte[]) so the frame is rebuilt.
     */
    public void setContent(int intVal) {
        if (formatCMDParam == null)
            cmdContent = CommonUtil.charToByteArray(intVal);
        else
            cmdContent = formatCMDParam.format2ByteArray(intVal);

        setContent(cmdContent);
    }

    /**
     * showVal takes the raw text, and the val field is updated only when the text parses. Inside
     * this method, `val` is the Object parameter, not the field. With a UnitSwitch, the parameter
     * is replaced by the milli value, so the encoding below uses the converted number while the
     * field keeps the display value. Non-numeric text throws at the UnitSwitch step, or with no
     * decoder at the charToByteArray step. Only with a decoder and no UnitSwitch is the trimmed
     * text passed through to format2ByteArray.
     */
    public void setContent(Object val) {
        showVal = val.toString();
        try {
            setVal(Float.parseFloat(val.toString().trim()));
        } catch (NumberFormatException e) {
            //ignore;
        }
        if (unitSwitch != null) {
            val = unitSwitch.normal2Mill(Float.parseFloat(val.toString().trim()));
        }
        if (formatCMDParam == null) {
            cmdContent = CommonUtil.charToByteArray((int) Float.parseFloat(val.toString().trim()));
        } else {
            cmdContent = formatCMDParam.format2ByteArray(val.toString().trim());
        }
        setContent(cmdContent);
    }

    /**
     * Returns the stored array itself, so changes made through the result also change this
     * entity's payload.
     */
    public byte[] getCmdContent() {
        return cmdContent;
    }

    public void setRelativeEntity(BMSBatchExecCMDEntity relativeEntity) {
        this.relativeEntity = relativeEntity;
        isRelativeEntity = true;
    }

    public BMSBatchExecCMDEntity getRelativeEntity() {
        return relativeEntity;
    }

    public boolean isRelativeEntity() {
        return isRelativeEntity;
    }

    @Override
    public String getCmdAction() {
        return "com.zalretro.xiaoxiang.ble.batchCMD";
    }


}

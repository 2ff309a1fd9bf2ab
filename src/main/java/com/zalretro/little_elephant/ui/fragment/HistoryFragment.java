/*
 * Plots the last 100 minutes of stored battery readings for the saved Bluetooth device as three
 * line charts: voltages, remaining capacity and temperature, each with electricity on the right
 * axis. onResume starts a Handler loop that calls getDBChartData at once and then every 5 seconds.
 * Each run empties the charts and the shared allBmsHistoryList, refills the list from the database
 * only when logged in and connected, and rebuilds each chart. A rebuild applies the common styling
 * in initLineChartParams and then builds that chart's series in its setLineChartData_* method. The
 * right-hand title text asks for confirmation, then empties the charts and deletes every stored
 * record.
 */
package com.zalretro.little_elephant.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.db.BMSRealTimeController;
import com.zalretro.little_elephant.db.BMSRealTimeDataBean;
import com.zalretro.little_elephant.ui.base.BaseLazyFragment;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.IdsLog;
import com.zalretro.little_elephant.util.RxTimeTool;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.view.DialogHelper;
import com.zalretro.little_elephant.view.MyLineChart;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseLazyFragment {
    private static final String TAG = HistoryFragment.class.getName();
    private RelativeLayout llyTopTitleBg;
    private FrameLayout flTopBack;
    private TextView tvTopTitle, tvTopTitleR;
    private MyLineChart
            lineChartHistoryA,
            lineChartHistoryB,
            lineChartHistoryC;
    /**
     * Sentinel value handed to each MyLineChart through setNoDrawLineValue in initView; keeping it
     * in one field keeps the three charts in agreement.
     */
    private float initChartDataValue = -0.2111f;
    /**
     * Refresh loop: each message first drops anything still queued, then refreshes and queues
     * exactly one follow-up 5000 ms later. A second post from onResume therefore restarts the
     * cycle rather than starting a parallel one.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            timeHandler.removeCallbacksAndMessages(null);
            getDBChartData();
            timeHandler.sendEmptyMessageDelayed(0, 5000);
        }
    };

    private final int chartTotalMillis = 100;
    private final int chartIntervalTime = 1;//间隔时间
    private final int chartMillis = 60000;//毫秒数 未使用参数
    private int chartAverageTimeNum = 100;//平均数参考参数
    /**
     * Records currently plotted, shared by all three charts. The x-axis label formatters hold this
     * same list object and read it by index when drawing. clearChartData empties it and
     * getDBChartData refills it.
     */
    private List<BMSRealTimeDataBean> allBmsHistoryList = new ArrayList<>();
    private float
            maxElectricity = 0,
            minElectricity = 0,
            maxTemperatures = 0,
            minTemperatures = 0,
            maxVoltage = 0,
            minVoltage = 0,
            maxCapacity = 0,
            minCapacity = 0;
    /**
     * Read by initDataSetParams while series are built, so it must be set before the charts are
     * rebuilt. True gives 1.5 lines and 0.8 highlights; false gives 0.01 for both, so the (0,0)
     * placeholder points are practically invisible. initData builds with the initial true value.
     */
    private boolean lineHaveActualData = true;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_frag_history;
    }

    @Override
    protected void initViewPager(View rootView) {
    }

    @Override
    protected void lazyLoad() {
        // lazyLoad and onFragmentVisibleChange both write this class name into the static
        // BluetoothUtil.QueueTag. It then names whichever fragment that sets it was shown most
        // recently.
        BluetoothUtil.QueueTag = TAG;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible) {
            BluetoothUtil.QueueTag = TAG;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts the first refresh with no delay; the handler reschedules itself from then on.
        timeHandler.sendEmptyMessageDelayed(0, 0);
    }

    @Override
    protected void initView(View rootView) {
        llyTopTitleBg = rootView.findViewById(R.id.lly_top_title_bg);
        flTopBack = rootView.findViewById(R.id.fl_top_back);
        tvTopTitle = rootView.findViewById(R.id.tv_top_title);
        tvTopTitleR = rootView.findViewById(R.id.tv_top_title_r);
        // The right-hand text view carries the clear-curves label; initData gives it its click
        // handler.
        setTitle(getResources().getString(R.string.tab_history), getResources().getString(R.string.tab_curve_clear),
                flTopBack, tvTopTitle, tvTopTitleR);
        lineChartHistoryA = rootView.findViewById(R.id.lineChart_history_a);
        lineChartHistoryB = rootView.findViewById(R.id.lineChart_history_b);
        lineChartHistoryC = rootView.findViewById(R.id.lineChart_history_c);

        lineChartHistoryA.setNoDrawLineValue(initChartDataValue);
        lineChartHistoryB.setNoDrawLineValue(initChartDataValue);
        lineChartHistoryC.setNoDrawLineValue(initChartDataValue);


    }

    @Override
    protected void initData() {
        tvTopTitleR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a logged-in user can clear. Anyone else gets the log-in message, and no
                // charts or records are touched.
                if (isLogin()) {
                    DialogHelper.showDialog(getActivity(), getResources().getString(R.string.txt_history_clear), new DialogHelper.DialogMyListener() {
                        @Override
                        public void rightBottomViewClick(Dialog dialog, View view) {
                            // The charts and shared list are emptied and the three charts rebuilt
                            // from the empty list before BMSRealTimeController.deleteAll runs. The
                            // next timer tick then queries the emptied table.
                            clearChartData();
                            initLineChart_A(lineChartHistoryA, allBmsHistoryList);
                            initLineChart_B(lineChartHistoryB, allBmsHistoryList);
                            initLineChart_C(lineChartHistoryC, allBmsHistoryList);
                            BMSRealTimeController.getInstance(getActivity()).deleteAll();
                        }

                        @Override
                        public void leftBottomViewClick(Dialog dialog, View view) {

                        }

                        @Override
                        public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {

                        }
                    });
                } else {
                    showDefaultMsg(getResources().getString(R.string.txt_my_gologin));
                    return;
                }
            }
        });
        // Builds styled charts from the still-empty list, each with its (0,0) placeholder point,
        // before the first timer message fills them.
        clearChartData();
        initLineChart_A(lineChartHistoryA, allBmsHistoryList);
        initLineChart_B(lineChartHistoryB, allBmsHistoryList);
        initLineChart_C(lineChartHistoryC, allBmsHistoryList);
    }

    /**
     * getLineData is null until setData has run once, hence the checks. Values are cleared in
     * place, and both the data object and the chart are notified so the chart recomputes its
     * ranges. Emptying allBmsHistoryList here keeps getDBChartData from appending the same records
     * again on every tick.
     */
    private void clearChartData() {
        //清空曲线数据
        if (lineChartHistoryA.getLineData() != null) {
            lineChartHistoryA.getLineData().clearValues();
            lineChartHistoryA.getLineData().notifyDataChanged();//刷新数据
            lineChartHistoryA.notifyDataSetChanged();
            lineChartHistoryA.invalidate();
        }
        if (lineChartHistoryB.getLineData() != null) {
            lineChartHistoryB.getLineData().clearValues();
            lineChartHistoryB.getLineData().notifyDataChanged();
            lineChartHistoryB.notifyDataSetChanged();
            lineChartHistoryB.invalidate();
        }
        if (lineChartHistoryC.getLineData() != null) {
            lineChartHistoryC.getLineData().clearValues();
            lineChartHistoryC.getLineData().notifyDataChanged();
            lineChartHistoryC.notifyDataSetChanged();
            lineChartHistoryC.invalidate();
        }
        allBmsHistoryList.clear();
    }

    private void getDBChartData() {
        // One timestamp feeds both bounds, so the window is exactly 100 * 60000 = 6,000,000 ms, or
        // 100 minutes, wide.
        long desTimer = System.currentTimeMillis();
        clearChartData();
        // Without a login or an active Bluetooth connection nothing is queried, and the list stays
        // empty from clearChartData.
        if (isLogin() && BluetoothUtil.getInstance().isBleConnected()) {
            lineHaveActualData = true;
            //结束时间
            long endTime = Long.parseLong(RxTimeTool.milliseconds2String(desTimer, RxTimeTool.formatDate_HHMM));
            //开始时间
            long startTime = Long.parseLong(RxTimeTool.milliseconds2String(desTimer - (100 * 60000), RxTimeTool.formatDate_HHMM));
            // Both bounds are clock times formatted with RxTimeTool.formatDate_HHMM and parsed
            // with Long.parseLong. That pattern must yield digits only, or a NumberFormatException
            // is thrown. Rows are also limited to the MAC address saved under BluetoothMac.
            List<BMSRealTimeDataBean> lists = BMSRealTimeController.getInstance(getActivity()).searchByWhereTime(startTime, endTime, SPUtils.getInstance().getString("BluetoothMac"));
            // reverse the order and skip records without an average voltage
            for (int i = lists.size() - 1; i >= 0; i--) {
                // Walks the query result from its end, so the order flips: a result [r1, r2 with
                // average voltage 0, r3] becomes [r3, r1].
                if (lists.get(i).getAvgVoltage() != 0) {
                    allBmsHistoryList.add(
                            lists.get(i));
                }
            }
            // Each record's list position becomes its x value, so x = 0 is the last record the
            // query returned.
            initLineChart_A(lineChartHistoryA, allBmsHistoryList);
            initLineChart_B(lineChartHistoryB, allBmsHistoryList);
            initLineChart_C(lineChartHistoryC, allBmsHistoryList);
        } else {
            // Rebuilding with the flag false makes the placeholder lines near-invisible.
            lineHaveActualData = false;
            initLineChart_A(lineChartHistoryA, allBmsHistoryList);
            initLineChart_B(lineChartHistoryB, allBmsHistoryList);
            initLineChart_C(lineChartHistoryC, allBmsHistoryList);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeHandler != null) {
            // Drops the queued refresh so getDBChartData no longer runs once the fragment is
            // destroyed.
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * ------------------------------上下支线电压
     *
     * @param chart
     */
    private void initLineChart_A(LineChart chart, List<BMSRealTimeDataBean> lists) {
        // The value-selection listener has empty callbacks; highlighting and the marker are left
        // to the library.
        chart.setNoDataText(getResources().getString(R.string.txt_history_nodata));
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });
        YAxis leftAxis = chart.getAxisLeft();
        // A zero or positive minVoltage pins the axis at 0; a negative one leaves a margin of 1
        // below it, e.g. -3 gives -4.
        leftAxis.setAxisMinimum(minVoltage >= 0 ? 0 : minVoltage - 1);
        YAxis rightAxis = chart.getAxisRight();
        // Common styling is applied before the data is set; invalidate then redraws with both.
        initLineChartParams(chart, lists);
        setLineChartData_A(chart, lists);
        chart.invalidate();
    }

    /**
     * ------------------------------剩余电量
     *
     * @param chart
     */
    private void initLineChart_B(LineChart chart, List<BMSRealTimeDataBean> lists) {
        chart.setNoDataText(getResources().getString(R.string.txt_history_nodata));
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });
        YAxis leftAxis = chart.getAxisLeft();
        // Same rule as the voltage chart: a minCapacity of -2 gives an axis minimum of -3, and
        // anything at or above 0 gives 0.
        leftAxis.setAxisMinimum(minCapacity >= 0 ? 0 : minCapacity - 1);
        YAxis rightAxis = chart.getAxisRight();
        initLineChartParams(chart, lists);
        setLineChartData_B(chart, lists);
        chart.invalidate();
    }

    /**
     * ------------------------------温度
     *
     * @param chart
     */
    private void initLineChart_C(LineChart chart, List<BMSRealTimeDataBean> lists) {
        chart.setNoDataText(getResources().getString(R.string.txt_history_nodata));
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });
        // No left-axis minimum is set, so the library computes the temperature range from the
        // data.
        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        initLineChartParams(chart, lists);
        setLineChartData_C(chart, lists);
        chart.invalidate();

    }

    /**
     * 曲线数据
     */
    private void setLineChartData_A(LineChart mChart, List<BMSRealTimeDataBean> bmsHistoryList) {
        // The ceiling and minimum voltage lines appear only when BleUtils.displayVoltage is set
        // and the user is logged in.
        boolean isDisplay = (BleUtils.displayVoltage && isLogin()) ? true : false;
        ArrayList<Entry> entries = new ArrayList<>();
        // An empty list yields one (0,0) point per series instead of an empty series. The same
        // rule holds for every series in the setLineChartData_* methods.
        if (bmsHistoryList.size() == 0) {
            entries.add(new Entry(0, 0));
        }
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float average = bmsHistoryList.get(i).getAvgVoltage();
            // x is the record's list position, which the x-axis formatter turns back into that
            // record's time.
            entries.add(new Entry(i, average));//均值
        }
        ArrayList<Entry> entries_Data = new ArrayList<>();
        if (bmsHistoryList.size() == 0) {
            entries_Data.add(new Entry(0, 0));
        }
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float electricity = bmsHistoryList.get(i).getElectricity();
            entries_Data.add(new Entry(i, electricity));
        }
        LineDataSet set1;
        LineDataSet set1_R;
        //均值
        set1 = new LineDataSet(entries, getResources().getString(R.string.txt_average_voltage));
        set1.setColor(Color.parseColor("#28EC19"));
        // Voltages use the left axis and electricity the right, so their scales are independent.
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        initDataSetParams(set1);
        //电量
        set1_R = new LineDataSet(entries_Data, getResources().getString(R.string.txt_chart_electric));
        set1_R.setColor(Color.parseColor("#FACE1F"));
        set1_R.setAxisDependency(YAxis.AxisDependency.RIGHT);
        initDataSetParams(set1_R);
        ArrayList<ILineDataSet> dataSets;
        // The order of the list sets the legend order: average, ceiling, minimum, then
        // electricity.
        if (isDisplay) {
            ArrayList<Entry> entries_pnv = new ArrayList<>();//上限电压
            if (bmsHistoryList.size() == 0) {
                entries_pnv.add(new Entry(0, 0));
            }
            for (int i = 0; i < bmsHistoryList.size(); i++) {
                float pnv = bmsHistoryList.get(i).getCeilingVoltage();
                entries_pnv.add(new Entry(i, pnv));
            }
            ArrayList<Entry> entries_ynv = new ArrayList<>();//下限电压
            if (bmsHistoryList.size() == 0) {
                entries_ynv.add(new Entry(0, 0));
            }
            for (int i = 0; i < bmsHistoryList.size(); i++) {
                float ynv = bmsHistoryList.get(i).getMinimumVoltage();
                entries_ynv.add(new Entry(i, ynv));
            }
            //上限电压
            LineDataSet set_PNV = new LineDataSet(entries_pnv, getResources().getString(R.string.txt_height_voltage));
            set_PNV.setColor(Color.parseColor("#EC381A"));
            set_PNV.setAxisDependency(YAxis.AxisDependency.LEFT);
            initDataSetParams(set_PNV);
            //下限电压
            LineDataSet set_YNV = new LineDataSet(entries_ynv, getResources().getString(R.string.txt_low_voltage));
            set_YNV.setColor(Color.parseColor("#487CF1"));
            set_YNV.setAxisDependency(YAxis.AxisDependency.LEFT);
            initDataSetParams(set_YNV);
            dataSets = new ArrayList<>();
            dataSets.add(set1);
            dataSets.add(set_PNV);
            dataSets.add(set_YNV);
            dataSets.add(set1_R);
            LineData lineData = new LineData(dataSets);
            lineData.setValueTextColor(Color.BLUE);
            lineData.setValueTextSize(9f);
            lineData.setDrawValues(false);
            // A new marker is attached on every rebuild; it shows the y value of the tapped point.
            MarkerView mv = new SampleMarkerView(getContext(), R.layout.custom_marker_view);
            mChart.setMarker(mv); // Set the marker to the chart
            mChart.setData(lineData);
        } else {
            dataSets = new ArrayList<>();
            dataSets.add(set1);
            dataSets.add(set1_R);
            LineData lineData = new LineData(dataSets);
            lineData.setValueTextColor(Color.BLUE);
            lineData.setValueTextSize(9f);
            lineData.setDrawValues(false);
            MarkerView mv = new SampleMarkerView(getContext(), R.layout.custom_marker_view);
            mChart.setMarker(mv); // Set the marker to the chart
            mChart.setData(lineData);
        }
    }

    /**
     * 曲线数据
     */
    private void setLineChartData_B(LineChart mChart, List<BMSRealTimeDataBean> bmsHistoryList) {
        // Remaining capacity goes on the left axis and electricity on the right, with one point
        // per record at its list index.
        ArrayList<Entry> entries_Capacity = new ArrayList<>();//容量
        if (bmsHistoryList.size() == 0) {
            entries_Capacity.add(new Entry(0, 0));
        }
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float Capacity = bmsHistoryList.get(i).getSurplusCapacity();
            entries_Capacity.add(new Entry(i, Capacity));
        }
        ArrayList<Entry> entries_Data = new ArrayList<>();//电量
        if (bmsHistoryList.size() == 0) {
            entries_Data.add(new Entry(0, 0));
        }
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float electricity = bmsHistoryList.get(i).getElectricity();
            entries_Data.add(new Entry(i, electricity));
        }
        //容量
        LineDataSet set1_L = new LineDataSet(entries_Capacity, getResources().getString(R.string.txt_chart_capacitance));
        set1_L.setColor(Color.parseColor("#28EC19"));
        set1_L.setAxisDependency(YAxis.AxisDependency.LEFT);
        initDataSetParams(set1_L);
        //电量
        LineDataSet set1_R = new LineDataSet(entries_Data, getResources().getString(R.string.txt_chart_electric));
        set1_R.setColor(Color.parseColor("#FACE1F"));
        set1_R.setAxisDependency(YAxis.AxisDependency.RIGHT);
        initDataSetParams(set1_R);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1_L);
        dataSets.add(set1_R);
        LineData lineData = new LineData(dataSets);
        lineData.setValueTextColor(Color.BLUE);
        lineData.setValueTextSize(9f);
        lineData.setDrawValues(false);
        MarkerView mv = new SampleMarkerView(getContext(), R.layout.custom_marker_view);
        mChart.setMarker(mv); // Set the marker to the chart
        mChart.setData(lineData);
    }

    /**
     * 曲线数据
     */
    private void setLineChartData_C(LineChart mChart, List<BMSRealTimeDataBean> bmsHistoryList) {
        ArrayList<Entry> entries_Temperatures = new ArrayList<>();//温度
        if (bmsHistoryList.size() == 0) {
            entries_Temperatures.add(new Entry(0, 0));
        }
        try {
            for (int i = 0; i < bmsHistoryList.size(); i++) {
                String temperatures = bmsHistoryList.get(i).getTemperatures();
                // Only the first comma-separated value is plotted, e.g. "25.3,26.1" gives 25.3.
                // Records with a null or empty string are skipped, which leaves gaps in x. If
                // every record is skipped, the series is empty.
                if (!TextUtils.isEmpty(temperatures)) {
                    String[] strings = temperatures.split(",");
                    if (strings.length > 0) {
                        entries_Temperatures.add(new Entry(i, Float.parseFloat(strings[0])));
                    }
                }
            }
        } catch (Exception e) {
            // A value that Float.parseFloat rejects ends the loop at that record. Points added
            // before it are kept, and the electricity series is still built in full.
            IdsLog.d("HistoryDebug", "setLineChartData_C异常:" + e.getMessage());
        }
        ArrayList<Entry> entries_Data_R = new ArrayList<>();//电量
        if (bmsHistoryList.size() == 0) {
            entries_Data_R.add(new Entry(0, 0));
        }
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float electricity = bmsHistoryList.get(i).getElectricity();
            entries_Data_R.add(new Entry(i, electricity));
        }
        LineDataSet set_Temperatures = new LineDataSet(entries_Temperatures, getResources().getString(R.string.txt_chart_temperature));
        set_Temperatures.setColor(Color.parseColor("#5988F2"));
        set_Temperatures.setAxisDependency(YAxis.AxisDependency.LEFT);
        initDataSetParams(set_Temperatures);
        LineDataSet set1_R = new LineDataSet(entries_Data_R, getResources().getString(R.string.txt_chart_electric));
        set1_R.setColor(Color.parseColor("#FACE1F"));
        set1_R.setAxisDependency(YAxis.AxisDependency.RIGHT);
        initDataSetParams(set1_R);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set_Temperatures);
        dataSets.add(set1_R);
        // create a data object with the data sets
        LineData lineData = new LineData(dataSets);
        lineData.setValueTextColor(Color.BLUE);
        lineData.setValueTextSize(9f);
        lineData.setDrawValues(false);
        MarkerView mv = new SampleMarkerView(getContext(), R.layout.custom_marker_view);
        mChart.setMarker(mv); // Set the marker to the chart
        mChart.setData(lineData);
    }


    private void initLineChartParams(LineChart mChart, List<BMSRealTimeDataBean> lists) {

        //移动 是否可以拖拽
        mChart.setDragEnabled(false);
        // 缩放 是否支持缩放 false 不支持
        mChart.setScaleEnabled(false);

        // Dragging, scaling and pinch zoom are off, but touch stays on so a tap still highlights a
        // point and shows the marker.
        mChart.setPinchZoom(false);

        mChart.setTouchEnabled(true);

        mChart.setDrawBorders(false);//绘制图表边框

        mChart.getDescription().setEnabled(false);//设置描述，刻度值

        // 可以拖动阻碍
        mChart.setDragDecelerationFrictionCoef(0.9f);

        //刻度的背景
        mChart.setDrawGridBackground(false);

        mChart.setHighlightPerDragEnabled(false);

        mChart.setBackgroundColor(Color.TRANSPARENT);//背景颜色

        //图例
        Legend mLegend = mChart.getLegend();

        mLegend.setForm(Legend.LegendForm.LINE);//设置图例的形状
        mLegend.setTextSize(11f);
        mLegend.setTextColor(Color.BLACK);

        mLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        mLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        mLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        mLegend.setDrawInside(false);

        //x轴
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//设置X轴位置
        xAxis.setTextSize(9f);
        xAxis.setTextColor(Color.BLACK);//X轴文字颜色

        xAxis.setDrawGridLines(true);//网格线
        xAxis.setDrawAxisLine(true);//轴线

        // Asks for about five x labels without forcing the exact count.
        xAxis.setLabelCount(5, false);//分段段
        if (xAxis.getLabelCount() > 5) {
            xAxis.setLabelRotationAngle(45);
        }

        //x轴网格 是  虚线 还是正线
        xAxis.enableGridDashedLine(5, 5, 0f);
        // Keeps the first and last x labels inside the chart edges.
        xAxis.setAvoidFirstLastClipping(true); //防止头尾被裁剪

        // ---- 设置X轴 - 时间 ----
        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
        // 设置X轴上每个点对应的轴值
        xAxis.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                // The float x value is truncated to a list index. With three records, 2.0 shows
                // the third record's timestamp, taken as seconds and multiplied by 1000. Any other
                // index, or an empty list, shows "00:00".
                int index = (int) value;
                if (lists.size() > 0 && index >= 0 && index < lists.size()) {
                    return RxTimeTool.milliseconds2String(lists.get(index).getTimeStamp() * 1000L, RxTimeTool.formatDateTime_HHMM);
                } else {
                    return "00:00";
                }
            }
        });


        //左边Y轴
        YAxis axisLeft = mChart.getAxisLeft();

        // No left gridlines or axis line, and a 0.1 step keeps tick values regular.
        axisLeft.setTextSize(12f);
        axisLeft.setTextColor(Color.BLACK);
        axisLeft.setDrawGridLines(false);
        axisLeft.setDrawAxisLine(false);

        //取消显示不规则刻度
        axisLeft.setGranularityEnabled(true);

        //设置Y轴刻度
        axisLeft.setGranularity(0.1f);
        //设置Y轴数值 格式化输出
        axisLeft.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Zero prints as "0". Other values keep one to two decimals with half-up rounding,
                // e.g. 3.456 gives "3.46", 3.4 gives "3.4" and -0.5 gives "-0.5". DecimalFormat
                // uses the default locale's decimal separator.
                if (value == 0) {
                    return "0";
                }
                if (value < 0) {
                    DecimalFormat decimalFormat = new DecimalFormat("##0.0#");
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(value);
                } else {
                    DecimalFormat decimalFormat = new DecimalFormat("##0.0#");
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(value);
                }
            }
        });

        //右边Y轴
        YAxis axisRight = mChart.getAxisRight();
        axisRight.setTextSize(12f);
        axisRight.setTextColor(Color.BLACK);//右侧文字
        axisRight.setDrawGridLines(false);
        axisRight.setDrawZeroLine(false);
        axisRight.setGranularityEnabled(false);

        //设置右侧Y轴刻度
        axisRight.setGranularity(0.1f);
        //设置右侧Y轴数值 格式化输出
        axisRight.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Same formatting as the left axis, so both scales read alike.
                if (value == 0) {
                    return "0";
                }
                if (value < 0) {
                    DecimalFormat decimalFormat = new DecimalFormat("##0.0#");
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(value);
                } else {
                    DecimalFormat decimalFormat = new DecimalFormat("##0.0#");
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(value);
                }
            }
        });
    }


    /**
     * 数据集线条样式
     */
    private void initDataSetParams(LineDataSet set) {
        //折线 描绘形状
        set.setDrawCircles(false);
        //折线颜色
        set.setCircleColor(Color.YELLOW);
        //折线宽带
        set.setLineWidth(lineHaveActualData ? 1.5f : 0.01f);
        //绘制圆圈半径大小
        set.setCircleRadius(3f);
        // Straight segments between points; with drawing circles off, the circle settings have no
        // visible effect.
        set.setMode(LineDataSet.Mode.LINEAR);
        set.setFillAlpha(65);
        set.setFillColor(ColorTemplate.getHoloBlue());
        // Tapping draws a dashed black crosshair. Its width follows lineHaveActualData, like the
        // line width.
        set.setHighlightEnabled(true);
        set.setHighLightColor(Color.BLACK);
        //十字叉
        set.enableDashedHighlightLine(10f, 5f, 0f);
        set.setHighlightLineWidth(lineHaveActualData ? 0.8f : 0.01f);
        set.setCircleColors();
    }


    /**
     * 我的自定义标签
     */
    public class SampleMarkerView extends MarkerView {
        /**
         * A non-static inner class, so each marker holds a reference to the fragment.
         */
        private TextView tvContent;

        public SampleMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            tvContent = (TextView) findViewById(R.id.tvContent);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // Shows the raw float, e.g. 3.7f as "3.7". setText comes before super.refreshContent
            // so that the library's measurement of the marker sees the new text.
            tvContent.setText("" + e.getY());
            super.refreshContent(e, highlight);
        }

        private MPPointF mOffset;

        @Override
        public MPPointF getOffset() {

            // Computed once and cached from the size at the first call, e.g. 120 by 40 gives (-60,
            // -40). This centres the marker horizontally and places its bottom edge on the point.
            if (mOffset == null) {
                // center the marker horizontally and place it above the point
                mOffset = new MPPointF(-(getWidth() / 2), -getHeight());
            }
            return mOffset;
        }
    }
}

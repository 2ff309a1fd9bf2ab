/*
 * Runs a one-shot job that sends a command through BleChartHelper and then schedules itself again,
 * so the command repeats about once a minute. startScheduler must be called once to start the
 * chain. The scheduler and the job info are kept in the companion object and reused on every run.
 */
package com.zalretro.little_elephant.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import com.zalretro.little_elephant.helper.BleChartHelper
import com.zalretro.little_elephant.util.BaseUtils
import com.zalretro.little_elephant.util.IdsLog

class PeriodicJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {

        IdsLog.d("xzx", "获取cmd任务开始执行")
        BleChartHelper.instance.sendCmd()
        startScheduler()//重新调度
        // Returning false tells the system the work finished synchronously, so jobFinished is
        // never called.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning false asks the system not to retry a run it stopped.
        return false
    }

    companion object {

        private var jobInfo: JobInfo? = null
        private var jobScheduler: JobScheduler? = null
        private var JOBID = 100//任务ID
        /**
         * 60 * 1000 ms is 60 s, used as a minimum latency, so a run comes no sooner than one
         * minute after scheduling.
         */
        private var InterValTime : Long = 60 * 1000L

        fun startScheduler() {
            jobScheduler = BaseUtils.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Removes any pending run with the same ID before scheduling the next one.
            cancelScheduler()
            // Built only once, so changing InterValTime after the first call has no effect.
            if (jobInfo == null) {
                jobInfo = JobInfo.Builder(
                    JOBID,
                    ComponentName(BaseUtils.getContext(), PeriodicJobService::class.java)
                )
                    .setMinimumLatency(InterValTime)//间隔时间执行
                    .build()
            }

            val scheduler : Int? = jobScheduler?.schedule(jobInfo!!)
            IdsLog.d("xzx","任务schedule响应: $scheduler")
        }

        fun cancelScheduler() {
            // Does nothing until startScheduler has set jobScheduler.
            jobScheduler?.cancel(JOBID)
        }
    }
}

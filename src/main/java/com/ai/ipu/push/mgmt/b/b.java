package com.ai.ipu.push.mgmt.b;

import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Registers quartz jobs; the class and method keep the names the code calls them by.
 */
public class b {

    /**
     * 注册定时任务，首次注册时启动调度器
     * 
     * @param name 任务名
     * @param jobClass 任务类
     * @param cron 定时表达式
     */
    public static void a(String name, Class<? extends Job> jobClass, String cron) throws SchedulerException {
        // getDefaultScheduler gives the same scheduler on each call, so the start below happens
        // only on the first registration.
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        // Quartz throws for a job or trigger name already scheduled in these groups, and for an
        // invalid cron expression.
        scheduler.scheduleJob(JobBuilder.newJob(jobClass).withIdentity(name, PushMgmtConstant.QUARTZ_JOB_GROUP).build(),
                TriggerBuilder.newTrigger().withIdentity(name, PushMgmtConstant.QUARTZ_TRIGGER_GROUP)
                        .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
        if (!scheduler.isStarted()) {
            scheduler.start();
        }
    }
}

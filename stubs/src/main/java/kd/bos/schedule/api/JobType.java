// Stand-in for the host platform's scheduler job types.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}

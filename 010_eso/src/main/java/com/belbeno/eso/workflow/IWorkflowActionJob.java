package com.belbeno.eso.workflow;

/**
 * This represents a single job that can be thrown at an executor service or otherwise handled elsewhere.
 * This is typically done if it requires some sort of safe (re-queuing) or some sort of blocking conditions
 * apply, like a file has finished being uploaded, etc.  Also, this adds a better type to the
 * workflow situation rather than just anonymous runnables
 */
public interface IWorkflowActionJob
{
    /**
     * Actually perform the job
     * @return true if the job was successfully performed, false otherwise
     */
    boolean doJob();

    /**
     * Determines if this job should actually execute the job (doJob); if it should not,
     * then the job should become requeable
     * @return true if the job should execute the job, false if it should be requeued
     */
    boolean shouldProcess();

    /**
     * Returns a unique id representing this job - two unique jobs should not share the same
     * job id
     * @return a job id
     */
    String getJobId();
}

package com.evnetra.drivin.app.tasks;

import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

/**
 * The outcome of a blocking call: its status and, when there was a reply, the reply.
 */
public class TaskResponse<T> {

    private DrivinErrorManager.Status mTaskStatus;
    private ApiResponse<T> mResponse;

    public TaskResponse(DrivinErrorManager.Status taskStatus, ApiResponse<T> response) {
        mTaskStatus = taskStatus;
        mResponse = response;
    }

    public DrivinErrorManager.Status getTaskStatus() {
        return mTaskStatus;
    }

    public ApiResponse<T> getResponse() {
        return mResponse;
    }
}

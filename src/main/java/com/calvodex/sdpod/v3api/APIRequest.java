package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One API call on an entity: its input, where it is navigated from, how it is to be handled, and its
 * response (er, which is also result.er). Requests for related entities are queued on it as
 * sub-requests and run by the handler after the record is written.
 */
public class APIRequest
{
    public Entity entity;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public RequestPolicy requestPolicy = new RequestPolicy();
    public AuthInfo authInfo = new AuthInfo();
    public EntityOperation operation;
    public EntityResponse er = new EntityResponse();
    public Result result = new Result(er);
    public Long userId;
    public boolean beginNewTxn = true;
    /**
     * For a sub-request: the parent's field it was queued for.
     */
    public Field refField;
    private boolean fillHtml = true;
    private final List<APIRequest> subRequests = new ArrayList<>();
    private final Map<String, Object> transientValues = new HashMap<>();

    public static class RequestPolicy
    {
        public boolean trackInputKeys;
        public boolean skipBasicValidation;
        public boolean isImport;
        public boolean fromClient;
        public boolean fromReport;
    }

    public static class AuthInfo
    {
        /**
         * The stored bean before an edit.
         */
        public EntityBeanObject oldBean;
        public boolean isGetList;
    }

    public static class Result
    {
        public final EntityResponse er;

        Result(EntityResponse er)
        {
            this.er = er;
        }
    }

    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipBasicValidation, EntityOperation operation)
    {
        return getInstance(inputData, navigationInfo, skipBasicValidation, operation, false, null);
    }

    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipBasicValidation, EntityOperation operation, boolean isImport, Long userId)
    {
        APIRequest request = new APIRequest();
        request.entity = inputData.entity;
        request.inputData = inputData;
        request.navigationInfo = navigationInfo;
        request.operation = operation;
        request.userId = userId;
        request.requestPolicy.skipBasicValidation = skipBasicValidation;
        request.requestPolicy.isImport = isImport;
        request.requestPolicy.trackInputKeys = inputData.isTrackInputKeys();
        return request;
    }

    public void setFillHtml(boolean fillHtml)
    {
        this.fillHtml = fillHtml;
    }

    public boolean isFillHtml()
    {
        return fillHtml;
    }

    public APIRequest addSubRequest(Field field, InputData inputData, boolean skipBasicValidation)
    {
        return addSubRequest(field, inputData, skipBasicValidation, false);
    }

    /**
     * Queues a request on the field's entity, with this request's operation; a highest-priority one
     * is queued before the others.
     */
    public APIRequest addSubRequest(Field field, InputData inputData, boolean skipBasicValidation, boolean highestPriority)
    {
        APIRequest subRequest = getInstance(inputData, null, skipBasicValidation, this.operation, requestPolicy.isImport, userId);
        subRequest.refField = field;
        subRequest.requestPolicy.fromClient = requestPolicy.fromClient;
        subRequest.appendTransientValuesFrom(this);
        subRequests.add(highestPriority ? 0 : subRequests.size(), subRequest);
        return subRequest;
    }

    /**
     * The queued sub-requests in the order they run; the caller empties the list once they ran.
     */
    public List<APIRequest> getSubRequests()
    {
        return subRequests;
    }

    public void appendTransientValuesFrom(APIRequest apiRequest)
    {
        transientValues.putAll(apiRequest.transientValues);
    }
}

package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.tasks.TaskResponse;

/**
 * Scenarios API call. By default executes a GET request for the scenario list of an organization.
 */
public class ScenariosApi extends AbstractApi<Void, ScenariosApi.ScenariosResponse> {

    private Context mContext;
    private String  mUrl;
    private int     mMethod;
    private Scenario mScenario;
    
    /**
     * Creates a new instance of ScenariosApi and executes the request synchronously. This methods executes
     * the request synchronously, so it should be kept confined to a Task, so that it doesn't run on an UI thread.
     * The organization id passed in defines for which organization the scenarios need to be fetched.
     * @param context
     * @param organizationId
     * @return
     */
    public static TaskResponse<ScenariosResponse> executeScenarios(Context context, int organizationId) {
        ScenariosApi api = new ScenariosApi(context, organizationId);
        return NetworkManager.getNetworkManager(context).fetch(api);
    }

    public ScenariosApi(Context context, int organizationId) {
        mContext = context;
        // This builds the scenario list URL for the organization, with the active session's name
        // as the user parameter. mScenario stays null, so only GET is valid with this constructor.
        mUrl = API.SCENARIO_LIST.getUrl(mContext, organizationId) + "?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name);
        mMethod = Request.Method.GET;
    }

    public ScenariosApi(Context context, int organizationId, String url, int method, Scenario scenario) {
        mContext = context;
        // The URL is used exactly as given; nothing is appended.
        mUrl = url;
        mMethod = method;
        mScenario = scenario;

    }

    /**
     * Returns null if serialization fails, which then goes out as the request body.
     */
    public String getBody(ScenariosRequest request) {
		ObjectMapper om = new ObjectMapper();
		try {
			String result;
			result = om.writeValueAsString(request);
			return result;
		} catch (JsonProcessingException e) {
			return null;
		}
	}

    @Override
    public boolean isAuthenticated() {
        return true;
    }


    @Override
    public Request buildRequest() {
        // For any method other than PUT the body is null and mScenario is not sent.
        String body = null;
        // Only PUT requests carry the scenario as body
        if (mMethod == Request.Method.PUT) {
            ScenariosRequest scenariosRequest = new ScenariosRequest(mScenario);
            body = getBody(scenariosRequest);
        }
		return new JacksonAuthenticatedRequest<ScenariosApi.ScenariosResponse>(mContext, mMethod, mUrl, ScenariosApi.ScenariosResponse.class, body, getListener(), getErrorListener());
	}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ScenariosResponse {

		private Scenario[] mScenarios;

		@JsonProperty("scenarios")
		public Scenario[] getScenarios() {
			return mScenarios;
		}

		@JsonProperty("scenarios")
		public void setScenarios(Scenario[] scenarios) {
			mScenarios = scenarios;
		}
	}

    /**
     * The PUT body is {"scenario": {...}}.
     */
    static public class ScenariosRequest {

        private Scenario mEvents;

        public ScenariosRequest(Scenario scenario) {
            mEvents = scenario;
        }

        @JsonProperty("scenario")
        public Scenario getEvents() {
            return mEvents;
        }
    }

}

package com.belbeno.eso.workflow;

import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Step;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Represents a stand-in service to another workflow somewhere else via http
 */
public class HTTPProxiedWorkflowService implements IWorkflowService
{
    /**
     * Spring entry point: the prefix comes from the conductor.service.urlPrefix property, and a
     * fresh RestTemplate is made for it.
     */
    @Autowired
    public HTTPProxiedWorkflowService(@Value("${conductor.service.urlPrefix}") String urlPrefix)
    {
        this(urlPrefix, new RestTemplate());
    }

    /**
     * Replaces the request factory of the given template, so a template passed in is changed in
     * place and loses any factory it had before.
     */
    public HTTPProxiedWorkflowService(String urlPrefix, RestTemplate restTemplate)
    {
        m_urlPrefix = Objects.requireNonNull(urlPrefix, "The url prefix cannot be null");
        m_restTemplate = Objects.requireNonNull(restTemplate, "The rest template cannot be null");

        // Every request sent through this client carries the header is-internal-service with the
        // value true.
        HttpClient httpClient = HttpClients.custom()
                .setDefaultHeaders(Collections.singletonList(new BasicHeader("is-internal-service", "true")))
                .build();

        // This is a work-around so that DELETE requests are sent as requests that can carry a body.
        HttpComponentsClientHttpRequestFactory httpComponentsClientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpClient)
        {
            @Override
            protected HttpUriRequest createHttpUriRequest(HttpMethod httpMethod, URI uri)
            {
                // Only DELETE gets the swapped request type; every other method keeps the
                // factory's default one.
                if (HttpMethod.DELETE == httpMethod)
                {
                    return new HttpEntityEnclosingDeleteRequest(uri);
                }
                return super.createHttpUriRequest(httpMethod, uri);
            }
        };

        // Without this step the template keeps its previous factory, and the DELETE override above
        // has no effect.
        m_restTemplate.setRequestFactory(httpComponentsClientHttpRequestFactory);
    }

    @Override
    public Collection<IWorkflowAction> getActions()
    {
        // The actions run in the remote service: one stand-in per action info it reports.
        Collection<IWorkflowAction> actions = new ArrayList<>();
        // A RestClientException from that GET is not caught here and reaches the caller; a null
        // info or a null action list yields an empty, modifiable list.
        WorkflowServiceInfo workflowServiceInfo = getWorkflowServiceInfo();
        if (workflowServiceInfo != null && workflowServiceInfo.getActionInfos() != null)
        {
            for (WorkflowActionInfo actionInfo : workflowServiceInfo.getActionInfos())
            {
                actions.add(new HTTPProxiedWorkflowAction(actionInfo));
            }
        }
        return actions;
    }

    @Override
    public WorkflowServiceInfo getWorkflowServiceInfo()
    {
        WorkflowServiceInfo workflowServiceInfo = null;
        if (m_urlPrefix != null)
        {
            String url = m_urlPrefix + "/infos";
            LOGGER.debug("Retrieving workflow service info");

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // The body here is still the null info, so the GET carries only the JSON content-type
            // header.
            HttpEntity<WorkflowServiceInfo> httpEntity = new HttpEntity<>(workflowServiceInfo, headers);
            ResponseEntity<WorkflowServiceInfo> responseEntity = m_restTemplate.exchange(url, HttpMethod.GET, httpEntity, WorkflowServiceInfo.class);

            // Only exactly 200 counts as success; any other status that gets this far, such as
            // 204, is logged and the method returns null.
            if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK)
            {
                workflowServiceInfo = responseEntity.getBody();
            }
            else
            {
                LOGGER.error("Error retrieving workflow service info, response was {}", responseEntity == null ? "null" : responseEntity.getStatusCode());
            }
        }
        else
        {
            LOGGER.info("cannot get workflow service info for the service since it has not advertised itself");
        }
        return workflowServiceInfo;
    }

    @Override
    public Collection<UUID> getAllWorkflowIds()
    {
        // A HashSet, so duplicate ids from the server collapse: an array [a, a, b] becomes the set
        // {a, b}.
        Collection<UUID> workflowIds = new HashSet<>();
        if (m_urlPrefix != null)
        {
            String url = m_urlPrefix + "/workflows";
            LOGGER.debug("Retrieving workflow ids");

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // Sends the still-empty set as the GET body; that same object is returned when the
            // response is not 200.
            HttpEntity<Collection> httpEntity = new HttpEntity<>(workflowIds, headers);
            ResponseEntity<UUID[]> responseEntity = m_restTemplate.exchange(url, HttpMethod.GET, httpEntity, UUID[].class);

            if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK)
            {
                // A 200 with no body returns null rather than an empty set, unlike the non-OK
                // path, which returns the empty set.
                workflowIds = responseEntity.getBody() == null ? null : new HashSet<>(Arrays.asList(responseEntity.getBody()));
            }
            else
            {
                LOGGER.error("Error retrieving workflow ids, response is {}", responseEntity == null ? "null" : responseEntity.getStatusCode());
            }
        }
        else
        {
            LOGGER.info("cannot get workflow ids for the service since it has not advertised itself");
        }
        return workflowIds;
    }

    @Override
    public List<IWorkflowAction> getWorkflowActionsByUUID(UUID workflowID)
    {
        List<IWorkflowAction> workflowActions = new ArrayList<>();
        if (m_urlPrefix != null)
        {
            // The id is appended by string concatenation, giving a path such as
            // .../infos/actions/<uuid>; a null id becomes the text null in the path.
            String url = m_urlPrefix + "/infos/actions/" + workflowID;
            LOGGER.debug("Retrieving workflow actions");

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<Collection> httpEntity = new HttpEntity<>(workflowActions, headers);
            // A ParameterizedTypeReference keeps the generic element types for JSON decoding,
            // which a plain class literal cannot express.
            ResponseEntity<List<Map<String, WorkflowActionInfo>>> responseEntity = m_restTemplate.exchange(url, HttpMethod.GET,
                    httpEntity, new ParameterizedTypeReference<List<Map<String, WorkflowActionInfo>>>() {});

            if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK)
            {
                // Each action arrives as an object holding its action info; one stand-in per action, as in getActions.
                for (Map<String, WorkflowActionInfo> action : responseEntity.getBody())
                {
                    // Only the value under the actionInfo key is kept; any other entries of each
                    // object are dropped.
                    workflowActions.add(new HTTPProxiedWorkflowAction(action.get("actionInfo")));
                }
            }
            else
            {
                LOGGER.error("Error retrieving workflow actions; response is {}", responseEntity == null ? "null" : responseEntity.getStatusCode());
            }
        }
        else
        {
            LOGGER.info("cannot get workflow actions for the service since it has not advertised itself");
        }
        return workflowActions;
    }

    @Override
    public void configureWorkflow(Workflow workflow) throws ServiceException
    {
        // Posts to the same path that getAllWorkflowIds reads, with the workflow serialized as
        // JSON; the response body is read as text and discarded.
        String url = m_urlPrefix + "/workflows";
        LOGGER.debug("Configuring workflow {}", workflow.getName());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        try
        {
            m_restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(workflow, headers), String.class);
        }
        catch (RestClientException e)
        {
            // The ServiceException keeps both the workflow name and the client error's message,
            // with the original exception as its cause.
            throw new ServiceException("Cannot configure workflow " + workflow.getName() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void removeWorkflow(Workflow workflow)
    {
        // Relies on the DELETE override from the constructor so the workflow can travel as the
        // request body. Unlike in configureWorkflow, a RestClientException here is not wrapped and
        // reaches the caller unchanged.
        String url = m_urlPrefix + "/workflow/stop";
        LOGGER.debug("Removing workflow {}", workflow.getName());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        m_restTemplate.exchange(url, HttpMethod.DELETE, new HttpEntity<>(workflow, headers), String.class);
    }

    @Override
    public boolean testConnection(ObjectData objectData)
    {
        // Answers true without any network call, whatever objectData holds.
        return true;
    }

    @Override
    public Map<String, String> getMessagesForLocale(Locale locale)
    {
        // Always an empty, immutable map, so no locale gets messages from this service.
        return Collections.EMPTY_MAP;
    }

    /**
     * An action of the remote service: its info as the service reports it, its metadata asked of the service. The
     * steps themselves are configured and run in the remote service.
     */
    private class HTTPProxiedWorkflowAction implements IWorkflowAction
    {
        HTTPProxiedWorkflowAction(WorkflowActionInfo actionInfo)
        {
            m_actionInfo = actionInfo;
        }

        @Override
        public WorkflowActionInfo getActionInfo()
        {
            return m_actionInfo;
        }

        @Override
        public WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties) throws ServiceException
        {
            // As a non-static inner class, the action uses the enclosing service's prefix and
            // template; an action named X is asked at <prefix>/metadata/X.
            String url = m_urlPrefix + "/metadata/" + m_actionInfo.getActionName();
            LOGGER.debug("Retrieving workflow action metadata");

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            try
            {
                // POSTs the service properties as the body and returns the decoded body as is, or
                // null if the response has none.
                return m_restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(serviceProperties, headers),
                        WorkflowActionMetadata.class).getBody();
            }
            catch (RestClientException e)
            {
                throw new ServiceException("Cannot retrieve the metadata of " + m_actionInfo.getActionName() + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void configureWorkflowStep(Workflow workflow, Step step)
        {
            // Each step and lifecycle method here throws with the same message, so callers must
            // not drive these actions as local ones.
            throw new UnsupportedOperationException(RUNS_REMOTELY);
        }

        @Override
        public void removeWorkflowStep(Step step)
        {
            throw new UnsupportedOperationException(RUNS_REMOTELY);
        }

        @Override
        public void create()
        {
            throw new UnsupportedOperationException(RUNS_REMOTELY);
        }

        @Override
        public void destroy()
        {
            throw new UnsupportedOperationException(RUNS_REMOTELY);
        }

        @Override
        public void processEvent(Step step, Event event)
        {
            throw new UnsupportedOperationException(RUNS_REMOTELY);
        }

        private static final String RUNS_REMOTELY = "The action runs in the remote workflow service";
        /**
         * Set once at construction; it is null when the server's action object had no actionInfo
         * key.
         */
        private final WorkflowActionInfo m_actionInfo;
    }

    /**
     * Builds on Apache's request base for requests with an entity, and naming the method below
     * lets a DELETE carry a body.
     */
    private static class HttpEntityEnclosingDeleteRequest extends HttpEntityEnclosingRequestBase
    {
        public HttpEntityEnclosingDeleteRequest(final URI uri)
        {
            super();
            setURI(uri);
        }

        @Override
        public String getMethod()
        {
            // The returned name goes on the request line, so this request is sent as DELETE
            // despite its entity-enclosing base.
            return "DELETE";
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(HTTPProxiedWorkflowService.class);
    /**
     * Base of every request URL; the constructor rejects null.
     */
    private final String m_urlPrefix;
    /**
     * Shared by all calls and by the inner actions; its request factory is replaced in the
     * constructor.
     */
    private final RestTemplate m_restTemplate;
}

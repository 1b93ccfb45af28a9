/*
 * Sends a workflow service's info to a conductor over HTTP, once, in the background, and retries
 * until a deadline. The constructors check the retry settings and endpoints, then point the
 * RestTemplate at an Apache HttpClient with system SSL defaults and an internal-service header.
 * advertise schedules a single task five seconds out. That task calls tryAdvertise, which wraps
 * one JSON POST in a Callable and hands it to advertiseWithRetry. advertiseWithRetry repeats the
 * POST with exponential waits until it succeeds or the stop delay runs out. Failure only reaches
 * the log, never the caller of advertise.
 */
package com.belbeno.eso.advertisement;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.IWorkflowService;
import com.belbeno.eso.workflow.WorkflowServiceInfo;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class HTTPConductorCommunicator implements IConductorServiceCommunicator {

  /**
   * Default constructor.
   *
   * @param advertisementEndpoint   The endpoint that the app will call for advertisement purposes.
   * @param servicePropertiesEndpoint The endpoint from which service properties are requested.
   * @param exponentialWaitMultiplier       The wait multiplier in milliseconds.
   * @param exponentialWaitMaximumTime      The maximum time to wait between tries, in the given time unit.
   * @param exponentialWaitMaximumTimeUnit  The time unit of the maximum wait time.
   * @param stopRetryAfterTimeInMilliseconds The time after which to stop retrying in milliseconds
   */
  @Autowired
  public HTTPConductorCommunicator(@Value("${workflow.service.advertisementsEndpoint}") final String advertisementEndpoint,
	  @Value("${workflow.service.servicePropertiesEndpoint}") final String servicePropertiesEndpoint,
	  @Value("${advertisement.exp.multiplier}") final long exponentialWaitMultiplier,
	  @Value("${advertisement.exp.maxWait}") final long exponentialWaitMaximumTime,
	  @Value("${advertisement.exp.maxWaitTimeUnit}") final TimeUnit exponentialWaitMaximumTimeUnit,
	  @Value("${advertisement.exp.stopRetryAfterTimeInMs}") final long stopRetryAfterTimeInMilliseconds) {
	// This constructor builds a fresh RestTemplate, while the second constructor accepts any
	// template; both end up in the same setup.
	this(advertisementEndpoint, servicePropertiesEndpoint, exponentialWaitMultiplier, exponentialWaitMaximumTime,
		exponentialWaitMaximumTimeUnit, stopRetryAfterTimeInMilliseconds,
		new RestTemplate());
  }

  /**
   * Constructor with an injected rest template.
   *
   * @param advertisementEndpoint            The endpoint that the app will call for advertisement purposes.
   * @param servicePropertiesEndpoint        The endpoint from which service properties are requested.
   * @param exponentialWaitMultiplier        The wait multiplier in milliseconds.
   * @param exponentialWaitMaximumTime       The maximum time to wait between tries, in the given time unit.
   * @param exponentialWaitMaximumTimeUnit   The time unit of the maximum wait time.
   * @param stopRetryAfterTimeInMilliseconds The time after which to stop retrying in milliseconds
   * @param injectedRestTemplate             The REST template to use.
   */
  public HTTPConductorCommunicator(final String advertisementEndpoint, final String servicePropertiesEndpoint,
	  final long exponentialWaitMultiplier, final long exponentialWaitMaximumTime,
	  final TimeUnit exponentialWaitMaximumTimeUnit, final long stopRetryAfterTimeInMilliseconds,
	  RestTemplate injectedRestTemplate) {
	// All three time values must be strictly positive; zero or a negative value throws
	// IllegalArgumentException before any field is set.
	Preconditions.checkArgument(exponentialWaitMultiplier > 0, "the wait multiplier must be greater than 0");
	Preconditions.checkArgument(exponentialWaitMaximumTime > 0, "");
	Preconditions.checkArgument(stopRetryAfterTimeInMilliseconds > 0, "");

	m_advertisementEndpoint = Objects.requireNonNull(advertisementEndpoint, "The advertisement endpoint cannot be null!");
	m_servicePropertiesEndpoint = Objects.requireNonNull(servicePropertiesEndpoint, "The service properties endpoint cannot be null!");
	m_exponentialWaitMultiplier = exponentialWaitMultiplier;
	m_exponentialWaitMaximumTime = exponentialWaitMaximumTime;
	m_exponentialWaitMaximumTimeUnit = Objects.requireNonNull(exponentialWaitMaximumTimeUnit, "Time unit cannot be null");
	m_stopRetryAfterTimeInMilliseconds = stopRetryAfterTimeInMilliseconds;
	// A null endpoint, time unit or template fails here with a NullPointerException that carries
	// the given message.
	m_restTemplate = Objects.requireNonNull(injectedRestTemplate, "The rest template cannot be null");

	// Verify certificates and host names, and mark every request as coming from an internal service.
	final HttpClient httpClient = HttpClients.custom()
		.setSslcontext(SSLContexts.createSystemDefault())
		.setHostnameVerifier(new BrowserCompatHostnameVerifier())
		.setDefaultHeaders(Collections.singletonList(new BasicHeader("is-internal-service", "true")))
		.build();
	// The supplied template is changed in place: its request factory is replaced, so any factory a
	// caller set on it is discarded and every request goes through the client built above.
	m_restTemplate
		.setRequestFactory(new HttpComponentsClientHttpRequestFactory(httpClient));
  }

  @Override
  public void advertise(final IWorkflowService workflowService) throws ServiceException {
	// The info object is fetched now on the caller's thread, and the delayed task later posts that
	// same reference.
	final WorkflowServiceInfo workflowServiceInfo = workflowService.getWorkflowServiceInfo();
	// Each call gets its own single-thread scheduler whose thread is a daemon, so a pending
	// advertisement never keeps the JVM from exiting.
	final ScheduledExecutorService scheduledExecutorService = Executors
		.newSingleThreadScheduledExecutor(new ThreadFactory() {

		  @Override
		  public Thread newThread(Runnable runnable) {
			final Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			thread.setName("Resume-all-workflows");
			return thread;
		  }
		});
	// The task runs once, after DELAY_BEFORE_ADVERTISEMENT_IN_SEC seconds. A ServiceException from
	// exhausted retries is caught and logged here, so advertise returns at once and does not throw
	// it itself.
	scheduledExecutorService.schedule(new Runnable() {

	  @Override
	  public void run() {
		try {
		  tryAdvertise(workflowServiceInfo);
		} catch (ServiceException e) {
		  LOGGER.error("Advertisement failed: {}", workflowServiceInfo.getServiceName(), e);
		}
	  }
	}, DELAY_BEFORE_ADVERTISEMENT_IN_SEC, TimeUnit.SECONDS);
	// shutdown blocks new submissions only. Under the executor's default policy the task already
	// scheduled still runs, and the thread ends after it.
	scheduledExecutorService.shutdown();
  }

  /**
   * These getters only read the immutable retry settings passed to the constructor.
   */
  public long getExponentialWaitMultiplier() {
	return m_exponentialWaitMultiplier;
  }

  public long getExponentialWaitMaximumTime() {
	return m_exponentialWaitMaximumTime;
  }

  public TimeUnit getExponentialWaitMaximumTimeUnit() {
	return m_exponentialWaitMaximumTimeUnit;
  }

  public long getStopRetryAfterTimeInMilliseconds() {
	return m_stopRetryAfterTimeInMilliseconds;
  }

  /**
   * Gets the base endpoint for this communication object.
   *
   * @return The endpoint base that this communication object uses to communicate.
   */
  public String getLocation() {
	// Only the advertisement endpoint is returned.
	return m_advertisementEndpoint;
  }

  /**
   * Tries to make the actual advertisement to the conductor.
   *
   * @param serviceInfo The service info for the service to advertise.
   * @throws ServiceException        When something happens and we can't advertise.
   */
  private void tryAdvertise(WorkflowServiceInfo serviceInfo) throws ServiceException {
	Objects.requireNonNull(serviceInfo, "serviceInfo cannot be null!");
	LOGGER.info("Advertising the " + serviceInfo.getServiceName() + " service to the conductor");

	Callable<Boolean> attemptAdvertisement = new Callable<Boolean>() {

	  @Override
	  public Boolean call() {
		// Each attempt rebuilds the headers and entity and POSTs the service info as JSON.
		final HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		final HttpEntity<WorkflowServiceInfo> entity = new HttpEntity(serviceInfo, headers);
		final ResponseEntity<String> value = m_restTemplate.exchange(m_advertisementEndpoint, HttpMethod.POST, entity, String.class);

		// Only a 200 counts as success, so a 201 or 204 returns false and is retried. With the
		// default error handler, a 4xx or 5xx reply throws a RestClientException instead, which is
		// also retried.
		return value.getStatusCode().equals(HttpStatus.OK);
	  }
	};
	advertiseWithRetry(attemptAdvertisement);
  }

  private void advertiseWithRetry(final Callable<Boolean> attemptAdvertisement) throws ServiceException {
	// A null result, a false result and any runtime exception all trigger another attempt. The
	// wait grows exponentially from the multiplier and is capped at the maximum, for example
	// roughly 200, 400 and 800 ms, then 1000 ms for a multiplier of 100 and a 1-second cap. The
	// stop delay is measured from the first attempt, so with 30000 ms no new attempt starts after
	// about 30 seconds.
	final Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
		.retryIfResult(Predicates.isNull())
		.retryIfResult(Predicates.equalTo(false))
		.retryIfExceptionOfType(RestClientException.class)
		.retryIfRuntimeException()
		.withWaitStrategy(
			WaitStrategies.exponentialWait(m_exponentialWaitMultiplier, m_exponentialWaitMaximumTime,
				m_exponentialWaitMaximumTimeUnit))
		.withStopStrategy(StopStrategies.stopAfterDelay(m_stopRetryAfterTimeInMilliseconds))
		.build();

	//Try to call, while retrying up to the max time.
	try {
	  // The Boolean result is ignored. A normal return means some attempt got a 200.
	  retryer.call(attemptAdvertisement);
	} catch (RetryException | ExecutionException e) {
	  // RetryException means the stop delay ran out while results were still retryable.
	  // ExecutionException means an attempt threw something the rules do not retry. Both become
	  // one ServiceException.
	  LOGGER.error("Error attempting advertisement! ", e);

	  throw new ServiceException("Error doing advertisement!", e);
	}
  }

  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(HTTPConductorCommunicator.class);

  /**
   * The delay, in seconds, before the advertisement is made.
   */
  private static final int DELAY_BEFORE_ADVERTISEMENT_IN_SEC = 5;

  /**
   * The wait multiplier in milliseconds.
   */
  private final long m_exponentialWaitMultiplier;

  /**
   * The maximum amount of time that the advertisement will wait between retries.
   */
  private final long m_exponentialWaitMaximumTime;

  /**
   * The unit of time to be used when waiting for retries.
   */
  private final TimeUnit m_exponentialWaitMaximumTimeUnit;

  /**
   * The amount of time, in milliseconds, after which the advertisement will time out.
   */
  private final long m_stopRetryAfterTimeInMilliseconds;

  /**
   * The endpoint to which to send advertisements.
   */
  private final String m_advertisementEndpoint;

  /**
   * The endpoint from which to request service properties.
   */
  private final String m_servicePropertiesEndpoint;

  /**
   * The template for making rest calls.
   */
  private final RestTemplate m_restTemplate;
}

package com.belbeno.eso.workflow;

/**
 * This is a builder contract; it allows one to construct a workflow action class without requiring constructors. Since
 * there are some variations of each service based on how they communicate with the service, it is hard to create
 * one generic service builder implementation for all workflow services. That said, there are many forms of this builder
 * and in the end, each must implement this interface.
 */
public interface IWorkflowActionBuilder
{
    /**
     * Add the specific action properties to this workflow action. If one is not set, then the action info cannot be generated
     * @param properties the workflow properties object to be used by the workflow action
     * @return this builder
     */
    IWorkflowActionBuilder withProperties(WorkflowActionProperties properties);

    /**
     * Adds the service name to this builder
     * @param serviceName set the service name for the action; typically this is "the service"
     * @return the builder to create the service
     */
    IWorkflowActionBuilder withServiceName(String serviceName);

    /**
     * Adds the workflow integrator to this builder
     * @param workflowIntegrator the integrator object to be added
     * @return this builder
     */
    IWorkflowActionBuilder withIntegrator(IWorkflowIntegrator workflowIntegrator);

    /**
     * Add the product name to this builder; if one is not set, then the action info cannot be generated
     * @param productName the service name
     * @return the workflow service builder for chained building
     */
    IWorkflowActionBuilder withProductName(String productName);

    /**
     * If the service could provide action info directly somehow, then use this passing
     * method to set the action info. Otherwise, if the properties and product name are
     * provided, then the action info can be auto-generated
     * @param workflowActionInfo an action info object to be used for the controller
     * @return the workflow service builder for chained building
     * @deprecated rather than building the worfklow action info in advance, use the properties file. If the properties are provided, then the workflow action info can be created.
     */
    @Deprecated
    IWorkflowActionBuilder withWorkflowActionInfo(WorkflowActionInfo workflowActionInfo);

    /**
     * Retrieve the name of the action
     * @return a name for this action
     */
    String getName();

    /**
     * Constructs a WorkflowAction (after this builder has added the relevant elements)
     * @return a constructed workflow service; should not be null
     */
    IWorkflowAction build();
}

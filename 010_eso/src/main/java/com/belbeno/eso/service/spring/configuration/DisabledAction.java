/*
 * Empty marker annotation that declares no elements, retention policy or target.
 */
package com.belbeno.eso.service.spring.configuration;

public @interface DisabledAction
{
}

/*
 * A member-less component; registering it only adds one empty bean.
 */
package com.belbeno.eso.configuration.nexpose.core;

import org.springframework.stereotype.Component;

@Component
public class EmptyConfiguration { }

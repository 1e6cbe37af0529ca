package com.sencha.tools.sass;

/**
 * Update event used to explicitly shutdown the page client
 */
public class ClientShutdown extends BaseSassUpdate {
}

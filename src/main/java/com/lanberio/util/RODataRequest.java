package com.lanberio.util;

/**
 * Handle of an asynchronous data request.
 */
public interface RODataRequest
{
}

package com.pelreren.jss.dal.configuration.helper;

import org.springframework.stereotype.Component;

/**
 * Spring bean for the Memcached connection; the plain local cache type needs no connection.
 */
@Component
public class MemcachedConnectionHelper
{
}

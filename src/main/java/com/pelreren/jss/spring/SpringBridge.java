package com.pelreren.jss.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the running Spring context for code that is not itself a bean. The context
 * hands itself in when it creates this component.
 */
@Component
public class SpringBridge implements ApplicationContextAware
{
    /**
     * Volatile so threads other than the one that created the context, such as the server start
     * thread, see it once it is set.
     */
    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        context = applicationContext;
    }

    public static SpringBeanAccessor beans()
    {
        if (context == null)
        {
            // Any call made before the context has handed itself in fails here.
            throw new IllegalStateException("The Spring context is not running");
        }
        // Looked up on every call, not kept.
        return context.getBean(SpringBeanAccessor.class);
    }
}

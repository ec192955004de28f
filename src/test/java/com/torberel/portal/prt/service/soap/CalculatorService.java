package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

/**
 * Test input: a portal service whose methods are called through SOAP.
 */
public class CalculatorService implements IService
{
    private IServiceContext context;

    public int add(int a, int b)
    {
        return a + b;
    }

    public String greet(String name)
    {
        return "Hello " + name;
    }

    public int divide(int a, int b)
    {
        return a / b;
    }

    public void init(IServiceContext context)
    {
        this.context = context;
    }

    public void afterInit()
    {
    }

    public void configure(IServiceConfiguration config)
    {
    }

    public void destroy()
    {
    }

    public void release()
    {
    }

    public IServiceContext getContext()
    {
        return context;
    }

    public String getKey()
    {
        return context.getApplicationName() + "." + context.getServiceName();
    }
}

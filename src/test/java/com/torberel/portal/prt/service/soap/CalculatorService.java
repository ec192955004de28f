/*
 * A plain portal service with three methods for SOAP calls to reach; its lifecycle methods only
 * store and return the context given to init.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

/**
 * Test helper: a portal service that its descriptor (test.soap) exposes to SOAP.
 */
public class CalculatorService implements IService
{
    private IServiceContext mm_context;

    /**
     * Integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3; a divisor of 0
     * throws ArithmeticException.
     */
    public int divide(int dividend, int divisor) { return dividend / divisor; }
    public String greet(String name) { return "Hello " + name; }
    /**
     * A null array throws NullPointerException rather than counting as zero.
     */
    public int count(String[] words) { return words.length; }

    public void init(IServiceContext context) { mm_context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration config) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return mm_context; }
    public String getKey() { return "test.soap.calculator"; }
}

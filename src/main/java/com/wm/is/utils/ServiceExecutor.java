package com.wm.is.utils;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Invokes an IS service with the given inputs and prints its output values.
 */
public class ServiceExecutor {

    private ServiceExecutor() {
    }

    /**
     * @param inputs - service inputs by name, may be null
     * @param outputKeys - names of the outputs to print; null prints every output
     */
    public static IData execute(String server, String user, String password, String packageName,
            String serviceName, Hashtable inputs, String[] outputKeys) throws ServiceException {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        if (null != inputs) {
            Enumeration keys = inputs.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                IDataUtil.put(inputCursor, key, inputs.get(key));
            }
        }
        inputCursor.destroy();

        Context context = new Context();
        context.connect(server, user, password);
        IData output = context.invoke(packageName, serviceName, input);
        context.disconnect();

        IDataCursor outputCursor = output.getCursor();
        while (outputCursor.next()) {
            String key = outputCursor.getKey();
            if (null == outputKeys || Arrays.asList(outputKeys).contains(key)) {
                System.out.println(key + " = " + outputCursor.getValue());
            }
        }
        outputCursor.destroy();
        return output;
    }
}

package org.fourthline.cling.model.action;

import java.util.HashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.Service;

/**
 * Stand-in for Cling's org.fourthline.cling.model.action.ActionInvocation: one named action on a
 * service, with its input and output values.
 */
public class ActionInvocation {

    private final Service service;

    private final String name;

    private final Map<String, Object> input = new HashMap<>();

    private final Map<String, Object> output = new HashMap<>();

    public ActionInvocation(Service service, String name) {
        this.service = service;
        this.name = name;
    }

    public Service getService() {
        return service;
    }

    public String getName() {
        return name;
    }

    /**
     * Stores any name; Cling throws IllegalArgumentException when the action has no input argument
     * by that name.
     */
    public void setInput(String argumentName, Object value) {
        input.put(argumentName, value);
    }

    public Object getInput(String argumentName) {
        return input.get(argumentName);
    }

    public void setOutput(String argumentName, Object value) {
        output.put(argumentName, value);
    }

    public Object getOutput(String argumentName) {
        return output.get(argumentName);
    }
}

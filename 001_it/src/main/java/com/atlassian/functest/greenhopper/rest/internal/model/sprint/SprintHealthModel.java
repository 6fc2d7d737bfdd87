package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

import java.util.LinkedHashMap;

/** The sprint health gadget's data, kept whole as the host answers it. */
public class SprintHealthModel extends LinkedHashMap<String, Object>
{
}

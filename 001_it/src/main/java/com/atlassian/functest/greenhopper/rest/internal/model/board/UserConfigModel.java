package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.LinkedHashMap;

/** The current user's board settings, kept whole as the host answers them. */
public class UserConfigModel extends LinkedHashMap<String, Object>
{
}

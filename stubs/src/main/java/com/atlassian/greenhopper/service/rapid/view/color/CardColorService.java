/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.rapid.view.color;

import com.atlassian.greenhopper.model.rapid.CardColor;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface CardColorService
{
    ServiceOutcome<CardColor> add(ApplicationUser user, RapidView rapidView, CardColor cardColor);

    ServiceOutcome<CardColor> get(ApplicationUser user, RapidView rapidView, Long cardColorId);

    ServiceOutcome<CardColor> update(ApplicationUser user, RapidView rapidView, CardColor cardColor);

    ServiceOutcome<Void> delete(ApplicationUser user, RapidView rapidView, Long cardColorId);

    ServiceOutcome<List<CardColor>> getAll(ApplicationUser user, RapidView rapidView);

    /** Stores the board's colours in the given order. */
    ServiceOutcome<List<CardColor>> set(ApplicationUser user, RapidView rapidView, List<CardColor> cardColors);
}

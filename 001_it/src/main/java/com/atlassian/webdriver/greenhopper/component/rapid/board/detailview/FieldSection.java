package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview;

import com.atlassian.pageobjects.elements.PageElement;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * A section of the details view that lists fields, each marked with its field id.
 */
public class FieldSection extends DetailsViewSection
{
    public FieldSection(String sectionId)
    {
        super(sectionId);
    }

    public List<PageElement> getAllFieldElements()
    {
        // Every descendant with data-fieldid counts, nested ones too, in page order.
        return section().findAll(By.cssSelector("[data-fieldid]"));
    }

    public List<String> getAllFieldIds()
    {
        return getAllFieldElements().stream().map(e -> e.getAttribute("data-fieldid")).collect(Collectors.toList());
    }
}

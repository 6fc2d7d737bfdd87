/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.model.rapid;

import java.awt.Color;
import java.util.Objects;

/** The colour given to the cards whose strategy value (an assignee, ...) matches. */
public class CardColor
{
    private final Long id;
    private final CardColorStrategy strategy;
    private final Color color;
    private final String value;

    private CardColor(Builder builder)
    {
        this.id = builder.id;
        this.strategy = builder.strategy;
        this.color = builder.color;
        this.value = builder.value;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /** A builder holding a copy of the given colour, id included. */
    public static Builder builder(CardColor cardColor)
    {
        return new Builder().id(cardColor.id).strategy(cardColor.strategy).color(cardColor.color).value(cardColor.value);
    }

    public Long getId()
    {
        return id;
    }

    public CardColorStrategy getStrategy()
    {
        return strategy;
    }

    public Color getColor()
    {
        return color;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CardColor))
        {
            return false;
        }
        final CardColor other = (CardColor) o;
        return Objects.equals(id, other.id) && strategy == other.strategy && Objects.equals(color, other.color)
                && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, strategy, color, value);
    }

    public static class Builder
    {
        private Long id;
        private CardColorStrategy strategy;
        private Color color;
        private String value;

        public Builder id(Long id)
        {
            this.id = id;
            return this;
        }

        public Builder strategy(CardColorStrategy strategy)
        {
            this.strategy = strategy;
            return this;
        }

        public Builder color(Color color)
        {
            this.color = color;
            return this;
        }

        public Builder value(String value)
        {
            this.value = value;
            return this;
        }

        public CardColor build()
        {
            return new CardColor(this);
        }
    }
}

// Stand-in for the platform's com.inet.collaboration.bot.BotCommand, written from its callers in this tree.
package com.inet.collaboration.bot;

import java.util.List;

/**
 * A command that a chat bot answers.
 */
public interface BotCommand
{
    /**
     * @return the regular expression of the messages the command answers
     */
    String getCommandRegex();

    /**
     * @param text the message
     * @param botResponseFormatter takes the answer
     */
    void respondToCommand( String text, BotResponseFormatter botResponseFormatter );

    /**
     * @return examples of the syntax
     */
    List<String> getSyntaxExamples();

    /**
     * @return the description for the help
     */
    String getHelpDescription();
}

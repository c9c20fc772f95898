// Stand-in for the platform's collaboration host (the chat that hands messages to the bot), written from the bot commands' needs in this tree.
package com.inet.collaboration.bot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;

/**
 * The bot of the collaboration host, as a route: POST /bot with a chat message as the body (UTF-8) hands it, as the
 * logged-in user, to the first registered {@link BotCommand} whose regular expression matches it, and answers the
 * command's response as text; 404 if no command matches.
 */
public class BotServlet extends HttpServlet implements PluginServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    public String getPathSpec()
    {
        return "/bot";
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        if( !LoginManager.forceLogin( req, resp ) ) {
            return;
        }
        String message;
        try( InputStream in = req.getInputStream() ) {
            message = new String( in.readAllBytes(), StandardCharsets.UTF_8 ).trim();
        }
        for( BotCommand command : ServerPluginManager.getInstance().get( BotCommand.class ) ) {
            if( message.matches( command.getCommandRegex() ) ) {
                BotResponseFormatter formatter = new BotResponseFormatter();
                command.respondToCommand( message, formatter );
                resp.setContentType( "text/plain" );
                resp.setCharacterEncoding( "UTF-8" );
                resp.getWriter().write( formatter.getText() );
                return;
            }
        }
        resp.sendError( HttpServletResponse.SC_NOT_FOUND, "No bot command answers this message" );
    }
}

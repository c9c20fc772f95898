package srv.commands;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Simple factory which creates {@link JavaCommand}s when needed.
 * 
 *
 */
public class SimpleJavaCommandFactory extends JavaCommandFactory {

    /** Method that generate a new command. */
    private Supplier<JavaCommand> commandCreator;

    /**
     * Private CTOR which directly initializes the fields.
     * 
     * @param commandCreator Not null function that generates commands.
     */
    private SimpleJavaCommandFactory(Supplier<JavaCommand> commandCreator) {
        // The creator is not checked here; a null creator fails only when a command is first
        // prepared.
        this.commandCreator = commandCreator;
    }

    /**
     * Factory method which helps to create new {@link SimpleJavaCommandFactory}
     * . The generated factory will use the given function to generate about
     * {@link JavaCommand}s.
     * 
     * @param commandCreator Not null method that generates commands.
     * @return The generated {@link SimpleJavaCommandFactory}
     */
    public static SimpleJavaCommandFactory of(@Nonnull Supplier<JavaCommand> commandCreator) {
        return new SimpleJavaCommandFactory(commandCreator);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("resource")
    @Override
    public JavaCommand prepareCallCommand(Connection con) throws SQLException {
        // Every prepare call returns a new command from the creator; the connection and result set
        // options are ignored, so parameters set on one command never reach another.
        return commandCreator.get();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("resource")
    @Override
    public JavaCommand prepareCommand(Connection con) throws SQLException {
        return commandCreator.get();
    }

    /**
     * Creates a new command using the supplied creator.
     */
    @SuppressWarnings("resource")
    public JavaCommand prepareCallCommand(Connection con, int rsType, int rsConcur) throws SQLException {
        // Same as the others, but without @Override, so it does not have to match a method in the
        // parent class.
        return commandCreator.get();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("resource")
    @Override
    public JavaCommand prepareCommand(Connection con, int rsType, int rsConcur) throws SQLException {
        return commandCreator.get();
    }

}

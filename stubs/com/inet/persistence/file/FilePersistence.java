// Stand-in for the platform's com.inet.persistence.file.FilePersistence, written from its callers in this tree.
package com.inet.persistence.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

/**
 * A {@link Persistence} whose entries are the files and folders below a folder on disk.
 */
public class FilePersistence extends Persistence {

    private final Path folder;

    /**
     * @param folder the folder that holds the data
     */
    public FilePersistence( Path folder ) {
        this.folder = folder;
    }

    /**
     * @return the folder that holds the data
     */
    public Path getPersistenceFolder() {
        return folder;
    }

    @Override
    public PersistenceEntry resolve( String path ) {
        return new FileEntry( resolve( folder, path ) );
    }

    private Path resolve( Path base, String path ) {
        if( path == null || path.indexOf( 0 ) >= 0 ) {
            throw new IllegalArgumentException( "Invalid path: " + path );
        }
        Path result = base;
        for( String part : path.replace( '\\', '/' ).split( "/" ) ) {
            if( part.equals( ".." ) ) {
                throw new IllegalArgumentException( "Invalid path: " + path );
            }
            if( !part.isEmpty() && !part.equals( "." ) ) {
                result = result.resolve( part );
            }
        }
        return result;
    }

    private class FileEntry implements PersistenceEntry {

        private final Path path;

        private FileEntry( Path path ) {
            this.path = path;
        }

        @Override
        public String getName() {
            return path.equals( folder ) ? "" : path.getFileName().toString();
        }

        @Override
        public String getPath() {
            return path.toString();
        }

        @Override
        public boolean exists() {
            return Files.exists( path );
        }

        @Override
        public PersistenceEntry resolve( String relative ) {
            return new FileEntry( FilePersistence.this.resolve( path, relative ) );
        }

        @Override
        public List<PersistenceEntry> getChildren() {
            if( !Files.isDirectory( path ) ) {
                return new ArrayList<>();
            }
            try( Stream<Path> list = Files.list( path ) ) {
                return list.sorted().map( FileEntry::new ).collect( Collectors.toList() );
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }

        @Override
        public Stream<PersistenceEntry> walk( String pattern ) {
            if( !Files.isDirectory( path ) ) {
                return Stream.empty();
            }
            PathMatcher matcher = path.getFileSystem().getPathMatcher( "glob:" + pattern );
            try( Stream<Path> files = Files.walk( path ) ) {
                List<PersistenceEntry> result = files.filter( p -> Files.isRegularFile( p ) && matcher.matches( p.getFileName() ) )
                                .sorted().map( FileEntry::new ).collect( Collectors.toList() );
                return result.stream();
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }

        @Override
        public InputStream getInputStream() {
            if( !Files.isRegularFile( path ) ) {
                return null;
            }
            try {
                return Files.newInputStream( path );
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }

        @Override
        public OutputStream getOutputStream() {
            try {
                Files.createDirectories( path.getParent() );
                return Files.newOutputStream( path );
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }

        @Override
        public void deleteValue() {
            if( Files.isDirectory( path ) ) {
                IOFunctions.deleteDir( path.toFile() );
                return;
            }
            try {
                Files.deleteIfExists( path );
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }

        @Override
        public URL toURL() {
            try {
                return path.toUri().toURL();
            } catch( MalformedURLException e ) {
                throw new IllegalStateException( e );
            }
        }

        @Override
        public String toString() {
            return path.toString();
        }
    }
}

/*
 * Checks SubListTaskExecutor on the ids 0 to 1999: sequential chunks arrive in order and at most
 * the given size, parallel chunks together cover every id, and an exception from the task reaches
 * the caller as the very same object.
 */
package com.inet.helpdesk.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The chunking of the IN lists of the device import and the user loading.
 */
public class SubListTaskExecutorTest
{
    /**
     * With 2000 ids, a size of 900 gives chunks of 900, 900 and 200; a size of 300 gives six
     * chunks of 300 and one of 200.
     */
    private static final List<Integer> IDS = IntStream.range( 0, 2000 ).boxed().collect( Collectors.toList() );

    @Test
    public void subListsInOrder() throws Exception
    {
        List<Integer> sizes = new ArrayList<>();
        List<Integer> seen = new ArrayList<>();
        new SubListTaskExecutor().executeForEachSubList( IDS, 900, subList -> {
            sizes.add( subList.size() );
            seen.addAll( subList );
        } );
        assertEquals( List.of( 900, 900, 200 ), sizes );
        assertEquals( IDS, seen );
    }

    @Test
    public void parallelCoversAll() throws Exception
    {
        // The task may run on several threads and in any chunk order, so the list is synchronized
        // and sorted before it is compared.
        List<Integer> seen = Collections.synchronizedList( new ArrayList<>() );
        new SubListTaskExecutor().executeParallelForEachSubList( IDS, 300, seen::addAll, 1000 );
        Collections.sort( seen );
        assertEquals( IDS, seen );
    }

    @Test
    public void theTaskExceptionComesThrough()
    {
        SQLException failure = new SQLException( "failed" );
        SQLException thrown = assertThrows( SQLException.class, () -> new SubListTaskExecutor().executeForEachSubList( IDS, 900, subList -> {
            throw failure;
        } ) );
        // assertSame shows that the exception is neither wrapped nor replaced.
        assertSame( failure, thrown );
        // The parallel variant must also rethrow the task's own exception rather than a wrapper.
        assertSame( failure, assertThrows( SQLException.class, () -> new SubListTaskExecutor().executeParallelForEachSubList( IDS, 300, subList -> {
            throw failure;
        }, 1000 ) ) );
    }
}

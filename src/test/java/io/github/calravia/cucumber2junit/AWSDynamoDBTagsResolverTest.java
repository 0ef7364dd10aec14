/*
 * Exercises AWSDynamoDBTagsResolver against a table named testCases, reached with fixed local
 * credentials in us-east-1. Each test writes items through put, which records every key so
 * deleteItems can remove them after the test. It then builds a resolver with load and checks what
 * resolveTags returns. Most tests write before building the resolver, so the checks depend on the
 * resolver reading the table once, when it is constructed. itemPutAfterConstructionIsNotSeen
 * reverses that order on purpose.
 */
package io.github.calravia.cucumber2junit;

import static com.amazonaws.http.IdleConnectionReaper.getRegisteredConnectionManagers;
import static org.junit.Assert.assertEquals;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Runs against the DynamoDB stand-in started by stubs/dynamodb.sh. */
public class AWSDynamoDBTagsResolverTest {
    private final Table table = new DynamoDB(AmazonDynamoDBClientBuilder.standard()
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local", "local")))
            .withRegion("us-east-1").build()).getTable("testCases");
    private final List<String> keys = new ArrayList<>();

    private void put(String key, String tags) {
        Item item = new Item().withPrimaryKey("key", key);
        // With a null tags value the item gets no tags attribute at all, which is the case
        // itemWithoutTagsMakesConstructorThrow needs.
        table.putItem(tags == null ? item : item.withString("tags", tags));
        // Recording the key lets deleteItems remove it, so later tests do not see leftover items.
        keys.add(key);
    }

    private TagsResolver load() {
        return new AWSDynamoDBTagsResolver("local", "local", "us-east-1");
    }

    @After
    public void deleteItems() {
        for (String key : keys) {
            table.deleteItem("key", key);
        }
    }

    @Test
    public void loadReadsEveryItem() {
        for (int i = 0; i < 5; i++) {
            put("T-load-" + i, "@tag" + i);
        }
        // Comparing the count of registered connection managers before and after construction
        // checks that the resolver leaves no extra one registered; if 2 were registered before, 2
        // must remain after.
        int managers = getRegisteredConnectionManagers().size();
        TagsResolver resolver = load();
        assertEquals(managers, getRegisteredConnectionManagers().size());
        for (int i = 0; i < 5; i++) {
            assertEquals(Arrays.asList("@tag" + i), resolver.resolveTags("T-load-" + i));
        }
    }

    @Test
    public void resolveSplitsTagsAndGivesNoneForUnknownId() {
        put("T-resolve", "@smoke,@login");
        TagsResolver resolver = load();
        assertEquals(Arrays.asList("@smoke", "@login"), resolver.resolveTags("T-resolve"));
        assertEquals(Arrays.asList(), resolver.resolveTags("T-unknown"));
    }

    @Test
    public void onlyOuterWhitespaceIsTrimmed() {
        put("T-space", " a, b ");
        // " a, b " is trimmed to "a, b" and then split on the comma into "a" and " b", so the
        // space after the comma is kept.
        assertEquals(Arrays.asList("a", " b"), load().resolveTags("T-space"));
    }

    @Test
    public void itemPutAfterConstructionIsNotSeen() {
        TagsResolver resolver = load();
        put("T-later", "@late");
        // The item is in the table, but the resolver read the table before it was written, so the
        // id resolves to an empty list.
        assertEquals(Arrays.asList(), resolver.resolveTags("T-later"));
    }

    @Test(expected = NullPointerException.class)
    public void itemWithoutTagsMakesConstructorThrow() {
        put("T-untagged", null);
        load();
    }
}

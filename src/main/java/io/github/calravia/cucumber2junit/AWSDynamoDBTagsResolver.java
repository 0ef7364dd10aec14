/*
 * Loads every item of the DynamoDB table "testCases" once, in the constructor, into an in-memory
 * map from each item's "key" attribute to its "tags" string. Lookups are then answered from that
 * map by splitting the tags on commas. The client is built from static credentials and a region,
 * used for one scan, and shut down, so later lookups never touch the database.
 */
package io.github.calravia.cucumber2junit;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.ItemCollection;
import com.amazonaws.services.dynamodbv2.document.ScanOutcome;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.ScanSpec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSDynamoDBTagsResolver implements TagsResolver {
    private static final Logger LOG = LoggerFactory.getLogger(AWSDynamoDBTagsResolver.class);
    private static final String TABLE_NAME = "testCases";

    private String awsDynamoAccessKey;
    private String awsDynamoSecretKey;
    private String awsRegion;
    /**
     * Filled only by scanTestCasesTable; a later item with the same key overwrites an earlier one.
     */
    private HashMap<String, String> testCasesMap = new HashMap<>();

    public AWSDynamoDBTagsResolver(String awsDynamoAccessKey, String awsDynamoSecretKey, String awsRegion) {
        this.awsDynamoAccessKey = awsDynamoAccessKey;
        this.awsDynamoSecretKey = awsDynamoSecretKey;
        this.awsRegion = awsRegion;
        // The scan runs here so the map is complete before any resolveTags call; the returned map
        // is ignored because the field is filled directly.
        scanTestCasesTable();
    }

    public List<String> resolveTags(String caseId) {
        LOG.info("[resolveTags] Get Key : {}, Tags : {}", caseId, testCasesMap.get(caseId));
        String tags = testCasesMap.get(caseId);
        // An id that is not in the map yields an empty list rather than null.
        if (tags == null){
            LOG.warn("[resolveTags] Cannot find target key : {}, set empty first, please check key in DynamoDB", caseId);
            return Arrays.asList();
        }
        // Only the whole string is trimmed, not each piece, so "a, b" gives "a" and " b".
        return Arrays.asList(tags.trim().split(","));
    }

    private HashMap<String, String> scanTestCasesTable() {
        // Init DB Client by region, AKID, SK
        AWSCredentials awsCredentials = new BasicAWSCredentials(awsDynamoAccessKey, awsDynamoSecretKey);
        AWSCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(awsCredentials);
        AmazonDynamoDB dynamoDBClient = AmazonDynamoDBClientBuilder.standard()
                .withCredentials(awsCredentialsProvider)
                .withRegion(awsRegion)
                .build();
        DynamoDB dynamoDB = new DynamoDB(dynamoDBClient);
        Table table = dynamoDB.getTable(TABLE_NAME);
        ScanSpec scanSpec = new ScanSpec();
        try {
            // The scan spec has no filter, so every item in the table is read as the iterator
            // pages through it.
            ItemCollection<ScanOutcome> items = table.scan(scanSpec);
            if (items == null){
                LOG.error("[scanTestCasesTable] Could not fetch tags from table '{}'", TABLE_NAME);
            } else {
                Iterator<Item> iterator = items.iterator();
                while (iterator.hasNext()) {
                    Item item = iterator.next();
                    // Both attributes are converted with toString, so each item is expected to
                    // carry "key" and "tags".
                    testCasesMap.put(item.get("key").toString(), item.get("tags").toString());
                    LOG.info("[scanTestCasesTable] keys : {}, tags : {}", item.get("key"), item.get("tags"));
                }
            }
        } catch (NoSuchElementException e){
            // Only NoSuchElementException is caught; other exceptions from the scan leave the
            // constructor after the finally block runs.
            LOG.error("[scanTestCasesTable] Throw Exception : {}", e);
        } finally {
            // The client is shut down whether the scan succeeds or fails; the map keeps whatever
            // was read before that.
            dynamoDBClient.shutdown();
        }
        return testCasesMap;
    }
}

import io.github.calravia.cucumber2junit.AWSDynamoDBTagsResolver;
import io.github.calravia.cucumber2junit.TagsResolver;

/** Usage: ResolveTags ACCESS_KEY SECRET_KEY REGION CASE_ID... prints each case id with its tags. */
public class ResolveTags {
    public static void main(String[] args) {
        TagsResolver resolver = new AWSDynamoDBTagsResolver(args[0], args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            System.out.println(args[i] + " " + resolver.resolveTags(args[i]));
        }
    }
}

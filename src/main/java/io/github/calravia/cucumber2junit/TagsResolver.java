/*
 * Maps a test case id to the list of its tags.
 */
package io.github.calravia.cucumber2junit;

import java.util.List;

public interface TagsResolver {
    public List<String> resolveTags(String caseId);
}

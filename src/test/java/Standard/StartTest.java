package Standard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest extends AppTest {
    @Test
    void startFormComputesAndFollowsAChange() throws Exception {
        start("");
        assertEquals("Hello, World!", compute("{ElementProperty:GREETING.Value}"));
        execute("{F:NAME=Alice}");
        assertEquals("Hello, Alice!", compute("{ElementProperty:GREETING.Value}"));
    }
}

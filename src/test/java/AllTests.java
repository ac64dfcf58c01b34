import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Every test, in the order they share the one running MIDlet: the start first, the tests that end
 * the MIDlet last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ StartTest.class, MenuTest.class, TextRulesTest.class, RideTest.class, RouteRulesTest.class,
        DeliveryTest.class, ExtrasTest.class, EndTest.class })
public class AllTests {
}

/*
 * Base Spock specification for integration tests that drive a Commander server through its REST
 * DSL endpoint. Server location and credentials come from system properties read once in a static
 * block, and agent defaults come from environment variables. setupSpec configures RestAssured's
 * global defaults, waits for the server to answer, logs in and stores the session id, then calls
 * the subclass hook; cleanupSpec runs its hook before logging out. Every helper sends a DSL script
 * through dslWithRawResponse, then returns the raw JSON, a parsed map, or an XML string converted
 * from it for XmlSlurper queries.
 */
package com.ralvibex.spec

import com.jayway.restassured.RestAssured
import com.jayway.restassured.builder.RequestSpecBuilder
import com.jayway.restassured.config.HttpClientConfig
import com.jayway.restassured.config.RestAssuredConfig
import com.jayway.restassured.config.SSLConfig
import com.jayway.restassured.config.SessionConfig
import com.jayway.restassured.http.ContentType
import com.jayway.restassured.internal.path.json.JsonPrettifier
import com.jayway.restassured.parsing.Parser
import com.jayway.restassured.response.Response

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.util.concurrent.TimeUnit

import net.sf.json.JSONSerializer

import org.apache.camel.dataformat.xmljson.XmlJsonDataFormat
import org.apache.commons.lang3.StringEscapeUtils
import org.apache.http.client.params.ClientPNames
import org.apache.http.client.params.CookiePolicy
import org.hamcrest.CoreMatchers
import org.junit.Assert
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import spock.lang.Specification
import spock.util.concurrent.PollingConditions

/**
 * Features:
 * - RestAssured setup to make dsl calls to Commander
 * - expects commander server and credentials in system properties
 *    COMMANDER_SERVER, COMMANDER_SECURE, COMMANDER_PORT, COMMANDER_HTTPS_PORT, COMMANDER_USER, COMMANDER_PASSWORD
 * - provides setupSpec/cleanupSpec or override doSetupSpec/doCleanupSpec
 * - provides wrappers for Commander objects and some utility methods for Specs
 */

class SpockTestSupport extends Specification {

    private static final Logger logger = LoggerFactory.getLogger(SpockTestSupport.class)
    /**
     * Shared by waitForServer and waitUntil: polling waits 1.5 s before the first check, and the
     * pause between retries is multiplied by 1.25 after each attempt.
     */
    private static final def poll = new PollingConditions(timeout: 120, initialDelay: 1.5, factor: 1.25)

    /**
     * Merged under the caller's args in dslWithRawResponse, so a caller key wins, e.g. args
     * [agentPort:'7801'] sends agentHost 'localhost' (when AGENT_HOST is unset) with agentPort
     * '7801'.
     */
    protected static final defaultArgs = [
        agentHost: (System.getenv('AGENT_HOST') ?: "localhost"),
        agentPort: (System.getenv('AGENT_PORT') ?: "7800"),
    ]

    private static Map config
    static {
        // Integer.getInteger reads a system property, so -DCOMMANDER_SECURE=1 with no port
        // properties yields https on port 8443, while an unset or 0 value yields http on port
        // 8000.
        def secure = Integer.getInteger("COMMANDER_SECURE", 0).intValue()
        def protocol = (secure ? "https" : "http")

        def server = System.getProperty("COMMANDER_SERVER", "localhost")
        def port = (secure ?
            Integer.getInteger("COMMANDER_HTTPS_PORT", 8443) :
            Integer.getInteger("COMMANDER_PORT", 8000))

        def userName = System.getProperty("COMMANDER_USER", "admin")
        def password = System.getProperty("COMMANDER_PASSWORD", "changeme")

        config = [
            secure: secure,
            protocol: protocol,
            server: server,
            port: port,
            userName: userName,
            password: password
        ]
    }

    def projects = [:]

    def setupSpec() {
        if (logger.isDebugEnabled()) {
            logger.debug("Commander server url: ${config.protocol}://${config.server}:${config.port}")
        }

        // configure RestAssured session
        RestAssured.reset()
        RestAssured.config = RestAssuredConfig.newConfig()
            .sessionConfig(new SessionConfig("sessionId", ""))
            .httpClient(new HttpClientConfig().setParam(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY))
            .sslConfig(new SSLConfig())
        RestAssured.defaultParser = Parser.JSON
        // Every later request inherits this port, JSON content type and the /rest/v1.0 base path,
        // so helpers pass only relative paths such as "/sessions".
        RestAssured.requestSpecification =
            new RequestSpecBuilder()
                .setPort(config.port)
                .setContentType("application/json;charset=UTF-8")
                .setBaseUri("${config.protocol}://${config.server}")
                .setBasePath("/rest/v1.0")
                .build()

        // The server must answer its status check before login is attempted.
        waitForServer()

        // login with the configured user credentials
        RestAssured.requestSpecification.sessionId(login(config))

        // Runs after login, so subclass setup can already make authenticated DSL calls.
        doSetupSpec()
    }

    def doSetupSpec() {
    }

    def cleanupSpec() {
        // The subclass hook runs before logout, so its cleanup calls still carry a valid session.
        doCleanupSpec()
        logout()
    }

    def doCleanupSpec() {
    }

    String login(credentials) {
        login(credentials.userName, credentials.password)
    }

    String login(userName, password) {
        logger.debug("login using $userName")

        // Fails the test unless the server returns 200 and a non-null sessionId in the body.
        Response response = RestAssured.given()
            .body(JsonOutput.toJson([userName: userName, password: password]))
            .when()
            .post("/sessions")
            .then()
            .statusCode(HttpURLConnection.HTTP_OK)
            .and()
            .body('sessionId', CoreMatchers.notNullValue())
            .extract().response()

        String cookie = response.getCookie('sessionId')
        Assert.assertNotNull('cookie', cookie)

        // The cookie is stored on the global request specification, so every later RestAssured
        // call in the spec is sent with this session.
        RestAssured.requestSpecification.sessionId(cookie)
        cookie
    }

    void logout() {
        RestAssured.given()
            .when()
            .delete("/sessions")
            .then()
            .statusCode(HttpURLConnection.HTTP_OK)
    }

    /**
     * A null outcome checks only that the job completed; jobSucceeded and jobFailed fix the
     * outcome through curry. The status is read once with no waiting, so callers wrap it in
     * waitUntil to wait.
     */
    def job = { outcome, jobId ->
        assert jobId
        def jobStatus = dsl "getJobStatus jobId: '$jobId'"
        assert jobStatus.status == 'completed'
        if (outcome != null) {
            assert jobStatus.outcome == outcome
        }
    }

    /**
     * Searches the whole job tree for jobStep elements whose stepName matches. The assertion
     * allows zero or one match, and zero matches yields an empty result rather than an error.
     */
    def jobStep = { jobId, jobStepName ->
        def jobDetailsResponse = dslWithXmlResponse "getJobDetails jobId:'$jobId'"

        if (!jobDetailsResponse) {
            return null
        }

        def jobDetails = new XmlSlurper().parseText(jobDetailsResponse)
        def jobSteps = jobDetails.job.'**'.findAll { it.name() == 'jobStep' && it.stepName == jobStepName }
        assert jobSteps?.size() < 2: " only one job step with name $jobStepName expected"
        return jobSteps[0]
    }

    /**
     * Only the map values are used as project names; the keys are ignored. foreground is passed
     * through to deleteProject as a string.
     */
    def deleteProjects = { projectsMap, foreground = true ->
        projectsMap?.each { key, value ->
            dsl """
                    deleteProject projectName: '$value', foreground: '$foreground'
                """
        }
    }

    def deleteResources = { resourcesMap, foreground = true ->
        resourcesMap?.each { key, value ->
            dsl """
                    deleteResource resourceName: '$value', foreground: '$foreground'
                """
        }
    }

    /**
     * Flattens the parsed response into a name-to-value map; if two parameters share a name, the
     * later one wins.
     */
    Object actualParams(jobStepId) {
        def actualParamsResponse = dsl """
                                           getActualParameters jobStepId:'$jobStepId'
                                       """
        def actualParams = [:]
        actualParamsResponse.actualParameter.each {
            actualParams[it.actualParameterName] = it.value
        }
        actualParams
    }

    Object flowRuntimeStateActualParams(flowRuntimeStateId) {
        def actualParamsResponse = dsl """
                                           getActualParameters flowRuntimeStateId:'$flowRuntimeStateId'
                                       """
        def actualParams = [:]
        actualParamsResponse.actualParameter.each {
            actualParams[it.actualParameterName] = it.value
        }
        actualParams
    }

    /**
     * Root element "response" plus the expandable names make each element of a property,
     * actualParameter, jobStep or workspace array become a repeated XML element, which the
     * XmlSlurper lookups in this class depend on.
     */
    XmlJsonDataFormat createJsonToXmlConverter() {
        XmlJsonDataFormat xmlJsonFormat = new XmlJsonDataFormat()
        xmlJsonFormat.setEncoding("UTF-8")
        xmlJsonFormat.setTrimSpaces(true)
        xmlJsonFormat.setRootName("response")
        xmlJsonFormat.setSkipNamespaces(true)
        xmlJsonFormat.setRemoveNamespacePrefixes(true)
        xmlJsonFormat.setExpandableProperties()
        xmlJsonFormat.setExpandableProperties(Arrays.asList("property", "actualParameter", "jobStep", "workspace"))
        xmlJsonFormat.start()
        return xmlJsonFormat
    }

    /**
     * Returns a map from each child property name under the resource's sheet to its parsed
     * artifactVersionXML. The raw check first: an empty JSON object for retrievedArtifactVersions
     * short-circuits to an empty map before the recursive XML fetch.
     */
    def getRetrievedArtifacts = { jobId, resourceName ->

        // Retrieve the job property containing the artifacts
        def retrievedArtifactProperty = dslWithRawResponse "getProperty jobId: '$jobId' ,propertyName:'retrievedArtifactVersions'"
        def retrievedArtifactPropertyExists =
            !(JSONSerializer.toJSON(retrievedArtifactProperty.trim()).isEmpty())

        // Validate the existence of the required property
        if (!retrievedArtifactPropertyExists) return [:]

        def resourceArtifacts = [:]

        // Get the version of the artifacts
        def artifactVersionResponse = dslWithXmlResponse "getProperties jobId: '$jobId' ,propertyName:'retrievedArtifactVersions', recurse:'1' "

        if (artifactVersionResponse) {
            def xmlSlurper = new XmlSlurper()
            def response = xmlSlurper.parseText(artifactVersionResponse)

            // Picks the sheet of the property named after resourceName; each child property under
            // it represents one retrieved artifact.
            def resourcePropertyRoot = response.propertySheet.property.find {
                it.propertyName == resourceName
            }

            resourcePropertyRoot.propertySheet.property.each { resourceProperty ->
                def artifactProperty = resourceProperty.propertySheet.property.find {
                    it.propertyName == 'artifactVersionXML'
                }
                // Children without an artifactVersionXML property are skipped, and the stored
                // value is itself XML, so it is parsed a second time.
                if (artifactProperty) {
                    resourceArtifacts[resourceProperty.propertyName.text()] =
                        xmlSlurper.parseText(artifactProperty.value.text())
                }
            }
        }
        resourceArtifacts
    }

    /**
     * Convenient object for checking completion of the job.
     * Invoke it where you would like to wait for completion of a job.
     */
    def jobSucceeded = job.curry('success')
    def jobFailed = job.curry('error')
    def jobCompleted = job.curry(null)

    /**
     * Checks the workflow once with no waiting; completion is reported as the string '1'.
     */
    def workflowCompleted = { projectName, workflowName ->
        assert projectName
        assert workflowName
        def workflow = dsl "getWorkflow '$projectName', '$workflowName'"
        assert workflow.completed == '1'
    }

    def createUser = { userName, email, fullUserName, password ->
        dsl "createUser userName: '$userName', email: '$email', fullUserName: '$fullUserName', password: '$password', sessionPassword: '${SpockTestSupport.config.password}' "
    }

    def deleteUser = { userName ->
        dsl "deleteUser userName: '$userName'"
    }

    void waitForServer() throws InterruptedException {
        // Overrides the shared 120-second timeout with 300 seconds, since the server may still be
        // starting; failed responses are logged on each attempt.
        poll.within(TimeUnit.MINUTES.toSeconds(5)) {
            Response response = RestAssured.given()
                .get("/server/status")
                .then()
                .log().ifError()
                .extract().response()

            assert response.statusCode == HttpURLConnection.HTTP_OK
        }
    }

    /* dsl utility methods */

    def dsl(String dslScript) {
        dsl dslScript, null
    }

    /**
     * Parses the raw JSON response into maps and lists, so callers read fields such as
     * result.jobId directly.
     */
    Object dsl(String dslScript, args) {
        String json = dslWithRawResponse(dslScript, args)
        def jsonSlurper = new JsonSlurper()
        jsonSlurper.parseText(json)
    }

    def dslWithRawResponse(String dslScript) {
        dslWithRawResponse(dslScript, null, [:])
    }

    def dslWithRawResponse(String dslScript, args) {
        dslWithRawResponse(dslScript, args, [:])
    }

    def dslWithRawResponse(String dslScript, args, options) {
        // The body below is built by string concatenation, so the script and the JSON-encoded
        // parameters are escaped to sit inside JSON string values; the parameters are sent as one
        // JSON string, not as a nested object.
        def escapedDslScript = StringEscapeUtils.escapeJson(dslScript)
        def parameters = StringEscapeUtils.escapeJson(JsonOutput.toJson(args ? defaultArgs + args : defaultArgs))
        if (logger.isDebugEnabled()) {
            logger.debug("Evaluating dsl: ${dslScript}")
            if (args) {
                logger.debug(".. with: $parameters")
            }
        }

        def request = RestAssured.given()
            .body("{" +
            "\"dsl\" : \"${escapedDslScript}\"," +
            "\"parameters\" : \"${parameters}\"" +
            "}")
            .post("/server/dsl")
            .then()

        // With ignoreStatusCode set, an error response is returned instead of failing the test;
        // the JSON content-type check below still applies.
        if (!options['ignoreStatusCode']) {
            request = request
                .log().ifError()
                .statusCode(HttpURLConnection.HTTP_OK)
        }

        String json = request
            .contentType(ContentType.JSON)
            .extract().response()
            .asString()

        String prettifiedJson = JsonPrettifier.prettifyJson(json)
        logger.debug("Response ${prettifiedJson}")

        return json
    }

    def dslFile(String fileName) {
        dslFile(fileName, null)
    }

    def dslFile(String fileName, args) {
        // The file is loaded from the classpath, so fileName is a resource path, and a missing
        // resource fails the assertion.
        InputStream stream = this.class.getClassLoader().getResourceAsStream(fileName)
        assert stream: "${fileName} not found"
        dsl(stream.text, args)
    }

    def dslWithXmlResponse(String dslScript) {
        dslWithXmlResponse(dslScript, null, [:])
    }

    def dslWithXmlResponse(String dslScript, args) {
        dslWithXmlResponse(dslScript, args, [:])
    }

    /**
     * Re-parses the raw JSON with json-lib so the Camel converter can turn it into an XML string
     * under a <response> root.
     */
    def dslWithXmlResponse(String dslScript, args, options) {
        String responseJson = dslWithRawResponse dslScript, args, options
        def jsonObject = JSONSerializer.toJSON(responseJson.trim())
        def jsonToXmlConverter = createJsonToXmlConverter()
        jsonToXmlConverter.getSerializer().write(jsonObject)
    }

    /**
     * Retries the closure until its assertions pass or the shared 120-second timeout is reached.
     */
    void waitUntil(Closure<?> conditions) {
        poll.eventually(conditions)
    }

    def publishArtifact(artifactInfo) {

        // The status code is ignored because an artifact that does not exist yet may make the
        // server return an error instead of an empty list.
        def artifactVersionResponse = dslWithXmlResponse(
            "getArtifactVersions artifactName:'${artifactInfo.artifactName}'",
            null,
            [ ignoreStatusCode:true ]
        )
        def isArtifactFound = false
        if (artifactVersionResponse) {
            def xmlSlurper = new XmlSlurper()
            def response = xmlSlurper.parseText(artifactVersionResponse)
            // Matches any element in the tree whose version child equals the requested version,
            // compared as text.
            def artifactVersionOnRepository = response.'**'.find {
                it.version.text() == "${artifactInfo.artifactVersion}"
            }
            if (artifactVersionOnRepository && !artifactVersionOnRepository.isEmpty()) {
                isArtifactFound = true
            }
        }

        if (!isArtifactFound) {
            return doPublishArtifact(artifactInfo)
        }
        return null
    }

    /**
     * Runs the classpath script with the artifact name and version as DSL parameters, then polls
     * until the job it started completes with outcome 'success'.
     */
    def doPublishArtifact(artifactInfo) {
        def result = dslFile 'artifact/publish_artifact.dsl', [
            artifactName: artifactInfo.artifactName,
            artifactVersion: artifactInfo.artifactVersion
        ]
        def jobId = result.jobId

        waitUntil {
            assert jobId
            def jobStatus = dsl "getJobStatus jobId: '$jobId'"
            assert jobStatus.status == 'completed'
            assert jobStatus.outcome == 'success'
        }
    }
}

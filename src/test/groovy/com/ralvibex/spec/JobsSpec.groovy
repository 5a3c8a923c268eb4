/*
 * Exercises each SpockTestSupport helper against the server: the DSL call variants, DSL files,
 * step and flow state parameters, deletion, retrieved artifacts, workflows, users and artifact
 * publishing. doSetupSpec creates one project with an Echo procedure, whose step stores its text
 * argument as a job property, and a workflow whose only state runs Echo. Features start jobs from
 * that project and poll them with waitUntil, and doCleanupSpec deletes it.
 */
package com.ralvibex.spec

/**
 * One feature for each job that a caller's spec runs, against the stand-in server.
 */
class JobsSpec extends SpockTestSupport {

    static final String PROJECT = 'Jobs Spec'

    def doSetupSpec() {
        dsl """
            project '$PROJECT', {
                procedure 'Echo', {
                    step 'echo', command: "setProperty jobId: jobId, propertyName: 'echo', value: args.text"
                }
                workflowDefinition 'Flow', {
                    stateDefinition 'start', subprocedure: 'Echo'
                }
            }
        """
    }

    // runs before logout, so it still has the session
    def doCleanupSpec() {
        dsl "deleteProject projectName: '$PROJECT'"
    }

    def 'DSL answers as a map, raw JSON or XML, with args merged over defaultArgs'() {
        expect:
        dsl('args', [agentPort: '7801']) == defaultArgs + [agentPort: '7801']
        // With no args passed, defaultArgs alone supply agentHost, and the raw answer is compared
        // as exact JSON text.
        dslWithRawResponse('[host: args.agentHost]') == "{\"host\":\"${defaultArgs.agentHost}\"}"
        new XmlSlurper().parseText(dslWithXmlResponse("getProject projectName: '$PROJECT'")).project.projectName == PROJECT
    }

    def 'a DSL file from the classpath is evaluated with its args'() {
        expect:
        dslFile('echo.dsl', [text: 'from file']).echoed == 'from file'
    }

    def 'job steps carry the actual parameters of their job'() {
        when:
        def jobId = dsl("runProcedure projectName: '$PROJECT', procedureName: 'Echo', actualParameter: [text: 'hi']").jobId
        waitUntil { jobCompleted(jobId) }

        // The step id taken from jobStep is the key for actualParams, which gives the parameters
        // back as a plain name-to-value map.
        then:
        actualParams(jobStep(jobId, 'echo').jobStepId) == [text: 'hi']
    }

    def 'a flow runtime state has its actual parameters'() {
        when:
        def flow = dsl "runPipeline projectName: '$PROJECT', pipelineName: 'Release', actualParameter: [stage: 'qa']"

        then:
        flowRuntimeStateActualParams(flow.flowRuntimeStateId) == [stage: 'qa']
    }

    def 'deleted projects and resources are gone'() {
        given:
        dsl "project 'Doomed', {}"
        dsl "resource 'doomed', hostName: args.agentHost"

        when:
        deleteProjects([project: 'Doomed'])
        deleteResources([resource: 'doomed'])

        then:
        dslWithRawResponse("getProject projectName: 'Doomed'", null, [ignoreStatusCode: true]).contains('does not exist')
        dslWithRawResponse("getResource resourceName: 'doomed'", null, [ignoreStatusCode: true]).contains('does not exist')
    }

    def 'retrieved artifacts are read from the job properties'() {
        given:
        def jobId = dsl("runProcedure projectName: '$PROJECT', procedureName: 'Echo', actualParameter: [text: '']").jobId
        waitUntil { jobSucceeded(jobId) }
        // Writes the artifact XML where the feature expects getRetrievedArtifacts to read it:
        // retrievedArtifactVersions, then the resource name 'res', then the artifact name, then
        // artifactVersionXML. The XML goes through args so its text needs no quoting inside the
        // script.
        dsl "setProperty jobId: args.jobId, propertyName: 'retrievedArtifactVersions/res/com.acme:tool/artifactVersionXML', value: args.xml",
            [jobId: jobId, xml: '<artifactVersion><version>1.2</version></artifactVersion>']

        expect:
        getRetrievedArtifacts(jobId, 'res')['com.acme:tool'].version == '1.2'
    }

    def 'a workflow reports completed once its states ran'() {
        when:
        def workflow = dsl "runWorkflow projectName: '$PROJECT', workflowDefinitionName: 'Flow'"

        then:
        waitUntil { workflowCompleted(PROJECT, workflow.workflowName) }
    }

    def 'a created user can log in until deleted'() {
        when:
        createUser('jobs-user', 'jobs@example.com', 'Jobs User', 'secret')

        then:
        login('jobs-user', 'secret')

        when:
        deleteUser('jobs-user')
        // After deleteUser the same credentials must be refused.
        login('jobs-user', 'secret')

        then:
        thrown(AssertionError)

        when: 'the configured login is not the default one, as with -DCOMMANDER_USER and -DCOMMANDER_PASSWORD'
        login('admin', 'changeme')
        // Creates the user again from an admin session, since it was deleted above.
        createUser('jobs-user', 'jobs@example.com', 'Jobs User', 'secret')
        // The .@ operator reaches the static config field of SpockTestSupport directly instead of
        // through a getter. putAll changes that shared map in place, so every later login with it
        // uses these credentials until the cleanup block restores the defaults.
        SpockTestSupport.@config.putAll(userName: 'jobs-user', password: 'secret')
        login(SpockTestSupport.@config)
        // This user is created from the session of jobs-user, not from admin.
        createUser('jobs-user-2', 'jobs2@example.com', 'Jobs User 2', 'secret-2')

        then:
        login('jobs-user-2', 'secret-2')

        cleanup:
        SpockTestSupport.@config.putAll(userName: 'admin', password: 'changeme')
        login('admin', 'changeme')
    }

    def 'an artifact version is published once'() {
        when:
        publishArtifact([artifactName: 'com.acme:lib', artifactVersion: '1.0'])
        publishArtifact([artifactName: 'com.acme:lib', artifactVersion: '2.0'])

        then:
        dsl("getArtifactVersions artifactName: 'com.acme:lib'").artifactVersion*.version == ['1.0', '2.0']
    }
}

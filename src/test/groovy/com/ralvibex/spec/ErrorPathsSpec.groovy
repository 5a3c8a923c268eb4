/*
 * Checks that the SpockTestSupport helpers fail or answer empty where the server refuses a call or
 * has nothing to return. The cases are a bad login, a failing DSL call, a missing DSL file, failed
 * and unfinished jobs, and a repeated artifact publish. doSetupSpec builds one project with a
 * procedure that throws and one that sleeps, features start them through run, and doCleanupSpec
 * deletes the project.
 */
package com.ralvibex.spec

import groovy.json.JsonSlurper

/**
 * The failures and empty answers that the jobs rest on.
 */
class ErrorPathsSpec extends SpockTestSupport {

    static final String PROJECT = 'Error Paths Spec'

    def doSetupSpec() {
        dsl """
            project '$PROJECT', {
                procedure 'Fail', {
                    step 'fail', command: "throw new IllegalStateException('step failed')"
                }
                procedure 'Slow', {
                    step 'sleep', command: 'sleep 3000'
                }
            }
        """
    }

    def doCleanupSpec() {
        dsl "deleteProject projectName: '$PROJECT'"
    }

    /**
     * Starts the procedure and returns only the job id from the DSL answer, without waiting, so
     * callers poll the job with waitUntil.
     */
    def run(procedureName) {
        dsl("runProcedure projectName: '$PROJECT', procedureName: '$procedureName'").jobId
    }

    def 'login with a wrong password fails'() {
        when:
        login('admin', 'wrong')

        then:
        thrown(AssertionError)
    }

    def 'a failing DSL call fails the spec, unless its status code is ignored'() {
        when:
        dsl "getProject projectName: 'No Such Project'"

        then:
        thrown(AssertionError)

        // The same call with ignoreStatusCode no longer throws, and the raw JSON answer is parsed
        // here to read the server's error message.
        expect:
        new JsonSlurper().parseText(dslWithRawResponse("getProject projectName: 'No Such Project'", null,
            [ignoreStatusCode: true])).error.message == "Project 'No Such Project' does not exist"
    }

    def 'a missing DSL file fails'() {
        when:
        dslFile('missing.dsl')

        then:
        AssertionError failure = thrown()
        failure.message.contains('missing.dsl not found')
    }

    def 'a failed job is failed and not succeeded'() {
        when:
        def jobId = run('Fail')
        waitUntil { jobFailed(jobId) }
        // Reached only after the wait has seen the failure, so the AssertionError expected below
        // comes from jobSucceeded and not from the wait timing out.
        jobSucceeded(jobId)

        then:
        thrown(AssertionError)
    }

    def 'a running job is not completed yet'() {
        given:
        def jobId = run('Slow')

        when:
        jobCompleted(jobId)

        then:
        thrown(AssertionError)
        // Waits for the sleeping job before the feature ends, so it is not still running when
        // later features or the cleanup start.
        waitUntil { jobCompleted(jobId) }
    }

    def 'a job without the step or without retrieved artifacts answers empty'() {
        when:
        def jobId = run('Fail')
        waitUntil { jobCompleted(jobId) }

        then:
        !jobStep(jobId, 'no such step')
        getRetrievedArtifacts(jobId, 'res') == [:]
    }

    def 'a version already published is not published again'() {
        given:
        publishArtifact([artifactName: 'com.acme:once', artifactVersion: '1.0'])

        expect:
        publishArtifact([artifactName: 'com.acme:once', artifactVersion: '1.0']) == null
        dsl("getArtifactVersions artifactName: 'com.acme:once'").artifactVersion*.version == ['1.0']
    }
}

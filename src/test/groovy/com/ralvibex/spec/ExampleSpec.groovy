package com.ralvibex.spec

/**
 * A user's spec: the project is made once after login, and each feature drives it through DSL.
 */
class ExampleSpec extends SpockTestSupport {

    static final String PROJECT = 'Example Project'

    def doSetupSpec() {
        dsl """
            project '$PROJECT', {
                procedure 'Say Hello', {
                    step 'hello', command: "setProperty jobId: jobId, propertyName: 'greeting', value: 'hello'"
                }
            }
        """
    }

    def 'runs the procedure and finds its step'() {
        when:
        def jobId = dsl("runProcedure projectName: '$PROJECT', procedureName: 'Say Hello'").jobId

        then:
        waitUntil { jobSucceeded(jobId) }
        jobStep(jobId, 'hello').stepName == 'hello'

        // the closure fields and projects are instance fields, which doCleanupSpec cannot reach
        cleanup:
        projects.example = PROJECT
        deleteProjects(projects)
    }
}

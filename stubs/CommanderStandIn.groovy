/*
 * Stand-in for the Commander server: not the server, only a plain replacement that lets the specs
 * run on a machine without one. gmavenplus runs it inside `mvn test` (see pom.xml); it serves
 * http on localhost:8000 and https on localhost:8443 (self-signed, stubs/localhost.p12), keeps
 * users, sessions, projects, jobs, properties and artifacts in memory, and evaluates the DSL it is
 * sent as Groovy, with only the verbs that the library and its specs call.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Store {
    static final Map users = new ConcurrentHashMap([admin: 'changeme'])
    // user name by session id
    static final Map sessions = new ConcurrentHashMap()
    static final Map projects = new ConcurrentHashMap()
    static final Map resources = new ConcurrentHashMap()
    static final Map jobs = new ConcurrentHashMap()
    // actual parameters by job step id and by flow runtime state id
    static final Map actualParameters = new ConcurrentHashMap()
    static final Map workflows = new ConcurrentHashMap()
    static final Map artifacts = new ConcurrentHashMap()
    static final AtomicInteger ids = new AtomicInteger()

    static String nextId() {
        String.valueOf(ids.incrementAndGet())
    }
}

/**
 * The delegate of every evaluated script: its methods are the DSL verbs, and args, jobId and
 * jobStepId are the variables a script sees.
 */
class Dsl {
    Map args = [:]
    def jobId
    def jobStepId
    // the user logged in to the session that sent the script
    def sessionUser
    // the project and procedure or workflow definition whose block is being evaluated
    private Map project
    private Map container

    static evaluate(String script, Map variables) {
        // Script text, including each step's command when a job runs, is evaluated here as Groovy
        // inside this process with a Dsl delegate. The real server instead runs a step's command
        // on an agent as a shell command.
        Closure body = new GroovyShell(Dsl.classLoader).evaluate("{ -> $script\n}")
        body.delegate = new Dsl(variables)
        body.resolveStrategy = Closure.DELEGATE_FIRST
        body()
    }

    static found(value, String what) {
        if (value == null) {
            throw new IllegalArgumentException("$what does not exist")
        }
        value
    }

    def project(String name, Closure body) {
        project = Store.projects.computeIfAbsent(name) {
            [projectName: name, procedures: new ConcurrentHashMap(), workflowDefinitions: new ConcurrentHashMap()]
        }
        body()
        [project: [projectName: name]]
    }

    def procedure(String name, Closure body) {
        container = project.procedures[name] = [procedureName: name, steps: []]
        body()
        [procedure: [projectName: project.projectName, procedureName: name]]
    }

    // the command is DSL too, run when the job reaches the step
    def step(Map step, String name) {
        container.steps << [stepName: name, command: step.command ?: '']
        [step: [stepName: name]]
    }

    def workflowDefinition(String name, Closure body) {
        container = project.workflowDefinitions[name] = [workflowDefinitionName: name, states: []]
        body()
        [workflowDefinition: [projectName: project.projectName, workflowDefinitionName: name]]
    }

    def stateDefinition(Map state, String name) {
        container.states << [stateDefinitionName: name, subprocedure: state.subprocedure]
        [stateDefinition: [stateDefinitionName: name]]
    }

    static Map findProject(name) {
        found(Store.projects[name], "Project '$name'")
    }

    def getProject(Map a) {
        findProject(a.projectName)
        [project: [projectName: a.projectName]]
    }

    def deleteProject(Map a) {
        found(Store.projects.remove(a.projectName), "Project '$a.projectName'")
        null
    }

    def resource(Map a = [:], String name) {
        [resource: Store.resources[name] = [resourceName: name] + a]
    }

    def getResource(Map a) {
        [resource: found(Store.resources[a.resourceName], "Resource '$a.resourceName'")]
    }

    def deleteResource(Map a) {
        found(Store.resources.remove(a.resourceName), "Resource '$a.resourceName'")
        null
    }

    static Map newJob(projectName, procedureName, Map actualParameter) {
        Map procedure = found(findProject(projectName).procedures[procedureName], "Procedure '$procedureName'")
        def job = [jobId: Store.nextId(), projectName: projectName, procedureName: procedureName,
                   status: 'running', outcome: 'success', steps: procedure.steps,
                   actualParameter: actualParameter ?: [:], properties: new ConcurrentHashMap(),
                   jobStep: new CopyOnWriteArrayList()]
        Store.jobs[job.jobId] = job
    }

    // runs the steps in order; a step that throws ends the job with outcome error
    static void runJob(Map job) {
        for (step in job.steps) {
            def jobStep = [jobStepId: Store.nextId(), stepName: step.stepName, jobId: job.jobId]
            Store.actualParameters[jobStep.jobStepId] = job.actualParameter
            job.jobStep << jobStep
            try {
                evaluate(step.command, [args: job.actualParameter, jobId: job.jobId, jobStepId: jobStep.jobStepId])
            } catch (Throwable failure) {
                job.outcome = 'error'
                break
            }
        }
        job.status = 'completed'
    }

    def runProcedure(Map a) {
        def job = newJob(a.projectName, a.procedureName, a.actualParameter)
        Thread.start { runJob(job) }
        [jobId: job.jobId]
    }

    Map findJob(id) {
        found(Store.jobs["$id"], "Job '$id'")
    }

    def getJobStatus(Map a) {
        def job = findJob(a.jobId)
        [status: job.status, outcome: job.outcome]
    }

    def getJobDetails(Map a) {
        [job: findJob(a.jobId).subMap(['jobId', 'projectName', 'procedureName', 'status', 'outcome', 'jobStep'])]
    }

    def getActualParameters(Map a) {
        def id = a.jobStepId ?: a.flowRuntimeStateId
        Map parameters = found(Store.actualParameters["$id"], "Actual parameters of '$id'")
        [actualParameter: parameters.collect { name, value -> [actualParameterName: name, value: value] }]
    }

    // a '/' in propertyName names nested property sheets of the job
    def setProperty(Map a) {
        def names = a.propertyName.tokenize('/')
        Map sheet = findJob(a.jobId).properties
        names.init().each { name -> sheet = sheet.computeIfAbsent(name) { new ConcurrentHashMap() } }
        sheet[names.last()] = a.value
        [property: [propertyName: names.last(), value: a.value]]
    }

    private lookUp(Map a) {
        a.propertyName.tokenize('/').inject(findJob(a.jobId).properties) { value, name ->
            value instanceof Map ? value[name] : null
        }
    }

    private static property(name, value) {
        value instanceof Map ? [propertyName: name, propertySheet: sheet(value)] : [propertyName: name, value: value]
    }

    private static sheet(Map properties) {
        [property: properties.collect { name, value -> property(name, value) }]
    }

    def getProperty(Map a) {
        def value = lookUp(a)
        value == null ? [:] : [property: property(a.propertyName.tokenize('/').last(), value)]
    }

    def getProperties(Map a) {
        def value = lookUp(a)
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Property sheet '$a.propertyName' does not exist")
        }
        [propertySheet: sheet(value)]
    }

    // each state runs its procedure as a job, one after another
    def runWorkflow(Map a) {
        Map definition = found(findProject(a.projectName).workflowDefinitions[a.workflowDefinitionName],
            "Workflow definition '$a.workflowDefinitionName'")
        def workflow = [projectName: a.projectName, workflowName: "${definition.workflowDefinitionName}_${Store.nextId()}", completed: '0']
        def jobs = definition.states.collect { newJob(a.projectName, it.subprocedure, a.actualParameter) }
        Store.workflows["$workflow.projectName/$workflow.workflowName"] = workflow
        Thread.start {
            jobs.each { runJob(it) }
            workflow.completed = '1'
        }
        workflow.subMap(['projectName', 'workflowName'])
    }

    def getWorkflow(projectName, workflowName) {
        found(Store.workflows["$projectName/$workflowName"], "Workflow '$workflowName'")
    }

    /**
     * This stub only stores the parameters under a new flow runtime state id and returns fresh
     * ids. It checks no project or pipeline and starts nothing, unlike the real server, which runs
     * the named pipeline.
     */
    def runPipeline(Map a) {
        def flowRuntimeStateId = Store.nextId()
        Store.actualParameters[flowRuntimeStateId] = a.actualParameter ?: [:]
        [flowRuntimeId: Store.nextId(), flowRuntimeStateId: flowRuntimeStateId]
    }

    def createUser(Map a) {
        if (Store.users[sessionUser] != a.sessionPassword) {
            throw new IllegalArgumentException('Invalid session password')
        }
        if (Store.users.putIfAbsent(a.userName, a.password) != null) {
            throw new IllegalArgumentException("User '$a.userName' already exists")
        }
        [user: a.subMap(['userName', 'email', 'fullUserName'])]
    }

    def deleteUser(Map a) {
        found(Store.users.remove(a.userName), "User '$a.userName'")
        null
    }

    def publishArtifactVersion(Map a) {
        Store.artifacts.computeIfAbsent(a.artifactName) { new CopyOnWriteArrayList() } << a.version
        [artifactVersion: [artifactName: a.artifactName, version: a.version]]
    }

    def getArtifactVersions(Map a) {
        List versions = found(Store.artifacts[a.artifactName], "Artifact '$a.artifactName'")
        [artifactVersion: versions.collect { [artifactName: a.artifactName, version: it] }]
    }
}

def error(String message) {
    [error: [message: message]]
}

def handler = { HttpExchange exchange ->
    def session = exchange.requestHeaders.getFirst('Cookie')?.find(/sessionId=([^;]+)/) { all, id -> id }
    def status = HttpURLConnection.HTTP_OK
    def answer = [:]
    byte[] body
    try {
        switch ("$exchange.requestMethod ${exchange.requestURI.path - '/rest/v1.0'}") {
            case 'GET /server/status':
                break
            case 'POST /sessions':
                def credentials = new JsonSlurper().parse(exchange.requestBody, 'UTF-8')
                if (credentials.userName && Store.users[credentials.userName] == credentials.password) {
                    session = UUID.randomUUID().toString()
                    Store.sessions[session] = credentials.userName
                    exchange.responseHeaders.add('Set-Cookie', "sessionId=$session; Path=/")
                    answer = [sessionId: session]
                } else {
                    status = HttpURLConnection.HTTP_UNAUTHORIZED
                    answer = error('Invalid user name or password')
                }
                break
            case 'DELETE /sessions':
                Store.sessions.remove(session)
                break
            case 'POST /server/dsl':
                if (!Store.sessions.containsKey(session)) {
                    status = HttpURLConnection.HTTP_UNAUTHORIZED
                    answer = error('No valid session')
                    break
                }
                def request = new JsonSlurper().parse(exchange.requestBody, 'UTF-8')
                def args = new JsonSlurper().parseText(request.parameters ?: '{}')
                answer = Dsl.evaluate(request.dsl, [args: args, sessionUser: Store.sessions[session]]) ?: [:]
                break
            default:
                status = HttpURLConnection.HTTP_NOT_FOUND
                answer = error("No such endpoint: $exchange.requestURI.path")
        }
        body = JsonOutput.toJson(answer).getBytes('UTF-8')
    } catch (Throwable failure) {
        status = HttpURLConnection.HTTP_BAD_REQUEST
        body = JsonOutput.toJson(error(failure.message ?: failure.toString())).getBytes('UTF-8')
    }
    // JSON even for errors: the library checks the content type with ignoreStatusCode too
    exchange.responseHeaders.set('Content-Type', 'application/json')
    exchange.sendResponseHeaders(status, body.length)
    exchange.responseBody.withStream { it.write(body) }
}

char[] password = 'changeit'.toCharArray()
KeyStore keyStore = KeyStore.getInstance('PKCS12')
new File(project.basedir, 'stubs/localhost.p12').withInputStream { keyStore.load(it, password) }
KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.defaultAlgorithm)
keyManagers.init(keyStore, password)
SSLContext ssl = SSLContext.getInstance('TLS')
ssl.init(keyManagers.keyManagers, null, null)

HttpsServer https = HttpsServer.create(new InetSocketAddress('localhost', 8443), 0)
https.httpsConfigurator = new HttpsConfigurator(ssl)
[HttpServer.create(new InetSocketAddress('localhost', 8000), 0), https].each { server ->
    server.createContext('/', handler as HttpHandler)
    server.executor = Executors.newCachedThreadPool()
    server.start()
}
log.info('Commander stand-in listening on http://localhost:8000 and https://localhost:8443')

// Publishes version args.artifactVersion of args.artifactName through a job; the procedure is
// defined again on each run, so a second run for another version works the same way.
project 'Artifact Publishing', {
    procedure 'Publish Artifact Version', {
        step 'publish', command: 'publishArtifactVersion artifactName: args.artifactName, version: args.artifactVersion'
    }
}

runProcedure projectName: 'Artifact Publishing', procedureName: 'Publish Artifact Version',
    actualParameter: [artifactName: args.artifactName, artifactVersion: args.artifactVersion]

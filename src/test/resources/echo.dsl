[echoed: args.text]
